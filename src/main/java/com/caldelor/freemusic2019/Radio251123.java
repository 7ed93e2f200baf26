/*
 * Screen that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and cache state handled by a bound AudioCacheService. onCreate
 * builds the playlist from resource arrays, or asks Radio251123_PlaylistManager to load a saved
 * copy or expand one. onStart binds both services and registers local broadcast receivers; onStop
 * saves the playlist, unbinds and unregisters. The playback connection, the receivers and the
 * control handlers all work on the shared playlist and audioService fields, so the list, the
 * buttons and the service agree on the current track. Track-info lookups run as async tasks that
 * post results to a Handler and show them through the managed dialog methods.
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
import android.media.MediaMetadataRetriever;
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
 * Acts as the click listener for the media control buttons and as the adapter's callback for row
 * taps and per-row context menus, so one object receives every user action on the list.
 */
public class Radio251123 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener {

    /**
     * Request codes for the storage-permission step of setting a track as a sound. The same values
     * are stored in pendingRequestCode, passed to requestPermissions and mapped back to a
     * RingtoneManager type in onRequestPermissionsResult and requestStoragePermission.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM_SOUND = 3;

    /**
     * Result code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request once the user returns.
     */
    public static final int REQUEST_FOR_WRITE_SETTINGS = 50;


    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet set; onCreate fills it from StationInfo.getStationId, and the share actions
     * pass it to StationInfo.getStationName for the fallback "listening to" text.
     */
    int accentColor = -1;


    //region Dialog support
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed dialog methods: DIALOG_TRACK_INFO shows the gathered details, and
     * DIALOG_GETTING_TRACK_INFO is a spinner whose onPrepareDialog case starts the lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    //endregion Dialog support

    //region Private fields
    private String statusText;
    /**
     * Kept so the controls area can be recoloured when the toolbar swatch arrives.
     */
    private int controlsBackgroundColor; // background color for media controls area
    /**
     * Together with pendingTrackIndex, carries a ringtone request across the write-settings screen
     * and the permission dialog; -1 in either means nothing is pending, and every deny, cancel or
     * completed result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set when the playback service connects and cleared in onDestroy; almost every user action
     * checks it for null and does nothing, or falls back to local playlist changes, while it is
     * unset.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on connect and cleared on disconnect of the cache service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not touch the activity after it
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme; the initial value stays in use only when no toolbar theme
     * attribute can be resolved.
     */
    private int themeColor = -536870913;
    /**
     * Accent color derived from the toolbar theme in applyToolbarTheme.
     */
    private int tintedColor = -536870913;
    /**
     * True only between the connection callback and onStop; playTrack checks it to decide whether
     * it must bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Built in the constructor; onStart and playTrack bind with it and onStop unbinds it.
     */
    private ServiceConnection playbackConnection;

    /**
     * Built in the constructor; bound and unbound in the same onStart and onStop steps as
     * playbackConnection.
     */
    private ServiceConnection cacheConnection;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Blinks the elapsed-time text while playback is paused; started by the Paused state and
     * stopped by Preparing, Playing, Stopped and onStop.
     */
    private BlinkTimer blinkController;
    /**
     * Flipped on each blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created in the constructor on the thread that builds the activity; background callbacks post
     * dialog and toast work through it.
     */
    private final Handler handler;

    /**
     * Reschedules itself once a second only while the service reports playing, so it stops on its
     * own after a pause or stop.
     */
    private Runnable progressUpdater; // used with seek bar - to auto-update position and time
    private View trackInfoView;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * The trackInfo fields are the contents of the track-info dialog; onSaveInstanceState stores
     * them and onCreate restores them so an open dialog survives recreation with the same text and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before showing the spinner dialog, cleared when
     * the fetch ends or is cancelled, and saved across recreation so the lookup restarts.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task, kept so the spinner's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource playlist must be expanded by the playlist manager rather than built
     * directly; drives load, save and refresh behaviour.
     */
    private boolean playlistExpandable;
    /**
     * Asks the connection or refreshList to start track 0 once both the playlist and the service
     * are available.
     */
    private boolean playFirstOnConnect;
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHandle pendingLoad;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, or null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    //endregion Private fields

    //region Serialized fields
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be on screen; saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    //endregion Serialized fields

    //region ViewHolder fields
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //endregion ViewHolder fields

    //region Constructor
    public Radio251123() {
        playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceReference; get() can yield null,
                // which is why later code checks audioService again.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Shows the service's current state first, so title, time and buttons are right
                // even when this playlist is not handed over below.
                updatePlaybackUi();

                // A paused service playing this playlist gets the blinking time display straight
                // away rather than waiting for the next state broadcast.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }

                // If the service has no tracks, give it this playlist.
                // If the service's playlist is the same as this playlist, use the service's instance.
                if (playlist != null && audioService != null) {
                    // The service's playlist decides the hand-off: an empty or absent one receives
                    // this screen's playlist, and one that isSamePlaylist matches replaces this
                    // screen's copy, so the list adapter and the service then share one object and
                    // one current index.
                    Playlist temp = audioService.getPlaylist();
                    if (temp == null || temp.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }

                    // An explicit track from the intent wins over playFirstOnConnect. For example,
                    // launching with AutoPlayTrack=2 calls playTrack(2) and then clears both
                    // requests so neither repeats on the next connection.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    }
                    else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps pointing at the old service until
                // onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // setCurrentFile must come before mergeCacheFile, as the existing comment notes;
                // both run on every connection, including reconnects after onStart.
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheServiceBound = true;
                // The current cache file must be set before mergeCacheFile, which merges this
                // screen's own cache file into it.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio251123_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Any pending cache load is abandoned because the service that owned it is gone.
                pendingLoad = null;
            }
        };

        // Each tick flips the time text between VISIBLE and INVISIBLE; it does nothing until the
        // time view has been looked up.
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Updates the seek bar and the elapsed time once a second while playing.
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Two branches do the same work, one also moving the seek bar; a position of -1
                // means the service has none yet, so the text shows "0:00" instead of a formatted
                // time.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        // Rescheduling through the view's message queue keeps the updates on the
                        // UI thread; when playback has stopped the chain simply ends.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                    else {
                        int position = audioService.getPosition();
                        if (position != -1)
                            setTimeText(TimeFormatter.format(position));
                        else
                            setTimeText("0:00");

                        if (audioService.isPlaying())
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

//endregion Constructor

//region Abstract method implementations
@Override
protected String getActivityTitleForAnalytics() {
    // Used by the base activity for analytics, along with the type string below.
    return getString(R.string.Radio251123_activity_title);
}

@Override
protected String getActivityTypeForAnalytics() {
    return "Radio";
}

@Override
protected boolean getHandleCustomWindowColor() {
    return false;
}

@Override
protected void onToolbarSwatchReady(int bgColor, int swatchColor) {
    // -1 means no swatch color was found, so the controls keep their current background; the
    // swatch color is still applied to the buttons and text below.
    if (bgColor != -1) {
        controlsBackgroundColor = bgColor;
        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
        if (controls != null)
            controls.setBackgroundColor(controlsBackgroundColor);
    }

    // A swatchColor of -1 makes applyToolbarTheme fall back to the toolbar theme's primary color.
    applyToolbarTheme(swatchColor);
}

@Override
public String[] getParentClassNamesArray() {
    // Class names of the screens that may act as this screen's parent, read from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
protected boolean isParentReachable() {
    // The base activity uses this result to decide whether up navigation can reach a parent.
    return parentChecker.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled() {
    return true;
}

@Override
protected void setContentView() {
    // audio_main supplies the list, the media-controls stub and the ad container used in onCreate.
    setContentView(R.layout.audio_main);
}

//endregion Abstract method implementations

//region Special Android method overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; permission is re-checked with canWriteSettings, because the
        // system settings screen does not report whether the user granted it.
        switch (requestCode) {
            case REQUEST_FOR_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continues the chain to the storage-permission step only if both pending
                    // values survived; otherwise the user declined and the pending request is
                    // discarded.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            default :
                break;
        }

        // Reached for every request code, so the base activity still sees results it started
        // itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each branch acts only through the service when it is bound; previous and next fall back
        // to moving the local playlist's current index when the service is busy with another
        // playlist.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands the whole playlist to the service and resumes at the
                    // playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing another playlist, pressing previous only moves this
                // list's selection and redraws the rows; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user, in contrast to
                        // advancing when a track ends.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // toggle shuffle between OFF and ON.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // cycle repeat mode: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                // A null playlist counts as OFF, so the first press requests ONE_TRACK;
                // setRepeatMode still saves that choice even though there is no playlist to
                // change.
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
                    default :
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. For example, long-pressing row 5 adds items with id 5
        // in groups 6, 1, 2, 3 and 4 as the flags allow.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, since the lookup needs its
                // URI and type.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; notification and alarm sounds work on
            // any device.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // A -1 id skips all cases and goes to the base class.
        int index = item.getItemId();
        if (index != -1) { // note: menu item id == playlist index
            AudioItem audioItem;
            // Groups 1 to 4 and 6 are added by onCreateTrackMenu. Groups 11 to 19 reach this
            // switch only from menus built elsewhere.
            switch (item.getGroupId()) {
                // Only stores the item and shows the spinner; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the actual lookup.
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true; // handled

                // Setting a sound takes up to two permission steps: write-settings first, then
                // storage. When write-settings is missing, the pending fields carry the index
                // through the settings screen and onActivityResult continues with the storage
                // step.
                case 1: // set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_FOR_RINGTONE, index);
                            return true; // handled
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, index);
                            return true; // handled
                        }
                    }

                    // Returns true even when the feature is disabled, so the selection is consumed
                    // rather than passed to the base class.
                    return true;

                case 2: // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, index);
                            return true; // handled
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND, index);
                            return true; // handled
                        }
                    }

                    return true;

                case 3: // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSIONS_REQUEST_FOR_ALARM_SOUND, index);
                            return true; // handled
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM_SOUND, index);
                            return true; // handled
                        }
                    }

                    return true;

                // Shares formatNowPlaying's text for the row; when that is empty, it falls back to
                // "listening to" plus the station name. Error toasts are used because the context
                // menu has already closed.
                case 4: // share
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = formatNowPlaying(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationInfo.getStationName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(Radio251123.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); // toast, because menu closes
                        }
                        else
                            Toast.makeText(Radio251123.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); // toast, because menu closes
                        if (intent != null)
                            startActivity(intent);
                    }

                    return true;

                // Both play entries behave the same: select and start that row through playTrack.
                case 14: // play
                case 15: // play now
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true; // handled

                // Pausing applies only when the service plays this playlist and the row is its
                // current track; otherwise the selection is consumed with no effect.
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true; // handled
                    }

                    return true;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true; // handled
                    }

                    return true;

                // Clearing resets the row's saved playback progress to 0; if the row is the one
                // playing, the service is stopped first. The list is redrawn only when something
                // was reset.
                case 18: { // clear from queue
                    if (audioService != null && playlist != null) {
                        boolean cleared = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            cleared = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            cleared = true;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true; // handled
                            }
                        }
                    }

                    return true;
                }

                // Download-then-play: a PLAY intent for this row is wrapped in a PendingIntent
                // that the cache service fires after the download completes. Live streams and
                // non-downloadable items are skipped.
                case 11: { // download, then play
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int notificationId = NotificationIds.next();
                            Playlist temp = playlist;
                            String title = audioItem.title;
                            // Create intent that will start playing this item when it is downloaded.
                            intent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", index);
                            intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                            if (temp != null)
                                intent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", temp.id);
                            intent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", Radio251123_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.caldelor.freemusic2019.extra.TITLE", title);

                            // Lets the AudioService load the playlist if it has none.
                            Intent loadIntent = Radio251123_PlaylistManager.createLoadIntent(this, "Radio251123_playlist.json");
                            // Gets its own NotificationIds value as request code, so this
                            // PendingIntent stays distinct from the play one and from earlier
                            // requests, which would otherwise be matched and reused.
                            PendingIntent loadPI = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                            intent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT", loadPI);

                            PendingIntent p = PendingIntent.getService(this, notificationId, intent, 0);
                            if (p != null) {
                                // With the cache service bound the call is direct; otherwise an
                                // explicit DOWNLOAD intent starts the service, carrying the same
                                // autoplay PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri, false, true, p);
                                else {
                                    intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
                                    intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", p);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                return true; // handled
                            }
                            else
                                Toast.makeText(Radio251123.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); // toast, because menu closes

                            return true; // handled
                        }
                    }

                    return true;
                }

                // Plain download with no autoplay, subject to the same downloadable and non-live
                // checks as download-then-play.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else {
                                intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true; // handled
                        }
                    }

                    return true;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; with it unbound the selection is
                    // consumed without effect.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);

                            return true; // handled
                        }
                    }

                    return true;

                // Deleting the local copy works bound or unbound, falling back to a DELETE intent
                // to the cache service.
                case 19: // delete local file
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCached(audioItem.uri);
                            else {
                                intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }

                            return true; // handled
                        }
                    }

                    return true;

                default:
                    break;
            }
        }

        // Reached for an id of -1 or a group not listed above.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the playback, ringtone and playlist-manager services arrive
        // through this instance; onStart and onStop register and unregister the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251123_activity_title);

        // The controls area is a ViewStub in audio_main filled with radio_controls;
        // setInflatedId(View.NO_ID) leaves the inflated root's own id in place, and a failed
        // inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        // The stop button is wired like play and pause; previous, next, shuffle and repeat reach
        // onClick only if the layout wires them elsewhere.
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

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when rows change, since
        // its size is set by the layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when unset, so a value set before onCreate is kept.
        if (accentColor == -1)
            accentColor = StationInfo.getStationId(this);
        boolean restored = false;
        // restored becomes true if the track-info dialog was open or a lookup was running; that
        // choice makes the expandable branch below load the saved playlist with a max age of 0.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                restored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status (and title text) and set it, if any.
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title area's text, since statusText also records what setTrackTitle
            // last showed.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh action's state, so the menu and its animation
            // are rebuilt as they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        // When the playlist manager is idle, the playlist is either loaded or expanded in the
        // background, or built synchronously from the resource arrays when no expansion is needed.
        if (!Radio251123_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251123_track_types, R.array.Radio251123_track_files);
            // The max age passed below is 1000*60*60*24 = 86,400,000 ms on a normal start and 0
            // when restoring an open or pending track-info dialog.
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload the saved playlist if it is older than 24 hours
                loadPlaylist((!showingTrackInfo && !restored ? 1000 * 60 * 60 * 24 : 0));
            } else {
                // build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same template path as expandPlaylist, so both ways of building the playlist give
                // the same identity for isSamePlaylist.
                expander.path = "Radio251123/radio_playlist_901450_650169_251123";
                // The four resource arrays are parallel lists of files, titles, descriptions and
                // types, indexed by track.
                expander = expander.withResources(this, R.array.Radio251123_track_files, R.array.Radio251123_track_titles, R.array.Radio251123_track_descriptions, R.array.Radio251123_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null here, because
                // binding starts in onStart, so getShuffleMode returns SEQUENTIAL.
                expander.order = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // refreshList runs before any service is bound, so it only installs the adapter
                // and scroll position; autoplay waits for the connection.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // With the manager already busy, only a fresh start recomputes expandability; a
            // recreated activity keeps the flags restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251123_track_types, R.array.Radio251123_track_files);
                needRefreshAction = playlistExpandable;
            }

            // if a playlist load is pending, start refresh animation
            if (Radio251123_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so this normally just sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the controls take their colors from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // reappearing after recreation.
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

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while the lookup runs; its content never changes.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner interrupts the lookup and discards the dialog so
                        // a later request builds a new one; with no task running, cancel leaves
                        // the fields alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true); // interrupt thread
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon when sharing is shown;
        // otherwise the item is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists; keeping a reference lets the
        // refresh animation expand and collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // if refresh item should start animating once visible, start animating it now.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;

            // remove refresh menu item
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload rather than the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner in the content area once the base class decides ads may load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the item dropped so no result arrives after
        // destruction; audioService is cleared for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true); // interrupt thread
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items that set handled return true here; the shuffle items leave it false, so the
        // base class also sees them and decides the return value.
        boolean handled = false;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The list position and playback state are saved before the playlist is replaced, so
            // refreshList can scroll back to the same row.
            case R.id.refresh:
                // re-expand playlist
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stops through the service; the item counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text, skipping the "no track"
            // placeholder, and appends a remote item's URI. For example, title "Morning" with a
            // remote URI gives "listening to Morning" plus a space and the URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    // if current item has a URI, include it.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        text = formatNowPlaying(playlist.getCurrentItem());
                }

                // Either path can leave the text empty, so the station name is the final fallback.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationInfo.getStationName(this, accentColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saving on every pause means the list position and track are stored before the activity
        // can be stopped or killed.
        super.onPause();

        savePlaybackState();

        // Set true only in onRetainCustomNonConfigurationInstance, which runs during a
        // configuration change; each pause resets it.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream details, description) is shown with
                // its heading and divider only when its text is non-empty; null counts as empty. A
                // missing title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new text is not laid out yet;
                            // scrolling at once would be limited by the old content height and
                            // could stop short of trackInfoScrollY.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // this case is just used to start the async task. Doesn't use dialog contents.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams get listener statistics from FileCallbacks instead of file
                    // tags; a stream whose URI matches lastBadHtml is not queried again and shows
                    // empty stats straight away.
                    if (item.type.isLiveStream()) {
                        // only query a stream that hasn't already failed
                        if (isNewTrackInfo(item.uri)) {
                            gettingTrackInfo = item;
                            FileCallbacks.ResultListener statsListener = new FileCallbacks.ResultListener() {
                                @Override
                                public void onResult(ListenerStats stats) {
                                    // Compared by reference to the empty sentinel; either null or
                                    // the sentinel records the URI so the next request skips the
                                    // query.
                                    if (stats == null || stats == ListenerStats.empty())
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                }
                            };
                            FileCallbacks temp = new FileCallbacks(statsListener);
                            trackInfoTask = temp;
                            temp.execute(item.uri);
                        }
                        else { // has no data
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        // Assets and other files both report through this listener, which clears
                        // the task fields and posts the dialog work to the handler.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // The item's title is the default and a non-empty
                                            // title from the file's tags replaces it; album,
                                            // artist and year come straight from the tags and may
                                            // be null, which onPrepareDialog treats as empty.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            if (info != null) {
                                                String title = info.title;
                                                if (title != null && title.length() > 0)
                                                    trackInfoTitle = title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                            }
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

                        // Asset items are read through an asset file descriptor, with the
                        // playlist's folder prefixed. For example, folder "radio" and URI "a.mp3"
                        // open "radio/a.mp3"; an empty folder uses the URI alone.
                        if (item.isAsset()) {
                            AssetInfoTask temp = new AssetInfoTask(listener);
                            trackInfoTask = temp;
                            try {
                                String name = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;
                                // openFd throws for an asset that does not exist or is stored
                                // compressed; the catch below then removes the spinner and shows
                                // an error toast.
                                temp.execute(getAssets().openFd(name));
                            }
                            catch (IOException e1) {
                                e1.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Items that are not assets are read from their URI by StreamInfoTask.
                            StreamInfoTask temp = new StreamInfoTask(listener);
                            trackInfoTask = temp;
                            temp.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the spinner is removed and an error toast shown;
                    // both are posted to the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE:
                // grantResults can be empty when the request is interrupted; only index 0 is
                // checked because each request asks for one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a stale index cannot be reused by a later
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, expand it or reload it depending on the playlist manager's status.
        if (playlistExpandable) {
            // Refreshes the ad state only for expandable playlists.
            AdManager.refresh();

            PlaylistStatus status = Radio251123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // all state restoration is done in onCreate()
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only an unfinished lookup is saved, so onCreate can tell a pending fetch from none.
        if (gettingTrackInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so the value stored is
        // the current one rather than the last restored one.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // Both services are bound together, once per start; the playback bind carries the START
        // action and a PLAYER_TYPE extra, while the cache service is bound with a plain intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so every start registers it exactly once.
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
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // needed to show correct state of play/pause/stop and the time.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist on stop unless the manager is already saving or expanding,
        // which would write the file anyway.
        if (playlistExpandable) {
            if (!Radio251123_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested as well, so a connection still in progress is
        // released; both services are unbound together because they are bound together.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Stops blinking and the progress updates, and leaves the time visible so it is not left
        // hidden mid-blink after a restart.
        if (blinkController != null)
            blinkController.stop();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears the deferred start, so a stopped screen does not
        // restart the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
//endregion Special Android method overrides.


//region AudioServiceReceiver and SetRingtoneReceiver receiver classes
    /////////
    // AudioServiceReceiver class - receives AudioService local broadcasts
    /////////
    public class AudioServiceReceiver extends BroadcastReceiver { // note: Must be NOT static, so we can refer to parent members.
        /**
         * Broadcasts about any other playlist are dropped first, so another screen's playback
         * never changes this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (!isThisPlaylist)
                return; // ignore everything from service if it is not for this playlist

            if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
                intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // any other string or for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing resets the time and seek bar to zero and shows the pause button
                    // before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        // show play button, hide pause button
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clears the title after a stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress updater, so the
                        // time keeps advancing after a resume.
                        updatePlaybackUi();

                        // turn play button off/pause button on
                        updatePlayPauseButtons(true);

                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // turn play button on/pause button off
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();
                        break;
                    default:
                        break;
                }

                // Notify listener of redraw needed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track playing and paused state, so every state change redraws the
                // whole list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar when one is present; the time text is updated either way.
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the "no track" placeholder. While the service is
                // stopped, other text is blanked unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = ""; // don't display now playing text when playback has stopped.
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String msg = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /////////
    // SetRingtoneReceiver class - receives SetRingtoneService local broadcasts
    /////////
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded results replace the screen's playlist but keep its repeat mode and
     * shuffle order; the rest of the handling keeps the list, the service and the refresh
     * animation in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver { // receives playlist manager load, save and expand results
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or is already on this one. It can only be true with a bound service, so the
                // dereference below is guarded.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if (temp == null || temp.isSamePlaylist(playlist))
                        isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.PlaylistOrder order = getShuffleMode();

                // The loaded playlist takes the current repeat mode and shuffle order, whatever
                // was stored with it.
                Playlist temp = Radio251123_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // syncWithService copies the service's current track into the new list before
                    // the adapter sees it.
                    syncWithService(playlist);

                    refreshList();
                    // Writes the loaded copy back so its saved timestamp and contents reflect the
                    // current modes.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // refresh UI with new track title and time
                    updatePlaybackUi();

                    // Restores the paused blink when the new list is the one the service is paused
                    // on.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // start playlist expansion process
                expandPlaylist();
            } else if ("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as a load, but no save here because expandPlaylist asks the manager to
                // save after expanding.
                boolean isSamePlaylist = false;
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if (temp == null || temp.isSamePlaylist(playlist))
                        isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist temp = Radio251123_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithService(playlist);

                    refreshList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops on every expansion result, even when the manager
                // supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.caldelor.freemusic2019.Radio251123.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // stops the refresh animation, since only expansion starts it.
                String temp = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /////////
    // AudioCacheServiceReceiver class - for receiving AudioCacheService local broadcast messages.
    /////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
//endregion AudioServiceReceiver and SetRingtoneReceiver receiver classes


//region CacheSyncTask
    /////////
    //  CacheSyncTask class.
    //
    //  Brings the cache states of the playlist's items up to date.
    /////////
    final class CacheSyncTask extends AsyncTask {
        /**
         * All playlist, service and view state is read through this activity reference.
         */
        Radio251123 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute redraws only when needed.
            // Both loops check isCancelled before each item so a cancel from onStop stops the
            // walk.
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Get cleanup policy settings
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                // Both settings are read once per run, so a change mid-run takes effect on the
                // next sync.
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    boolean playlistMatchesService = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (playlistMatchesService)
                        currentItem = owner.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Only items the cache service tracks are checked against the files on
                        // disk.
                        if (owner.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            // A cached entry stays cached only if files are kept and its file
                            // still exists on disk; otherwise its cached flag is cleared.
                            if (cacheItem.cached) {
                                // if cached and the local file is not kept or missing, mark as not cached.
                                boolean localCopyAvailable = false;
                                if (keepCachedFiles && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(owner.audioCacheService.getPath(cacheItem.fileName));
                                    if (file.exists()) {
                                        localCopyAvailable = true;
                                    }
                                }

                                if (!localCopyAvailable) {
                                    owner.audioCacheService.setCachedFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // if downloaded and not cached, mark as cached if the local file is kept.
                                boolean localCopyAvailable = false;
                                // A downloaded but uncached entry becomes cached when its file
                                // exists and files are kept; otherwise it goes back to NONE.
                                // Either outcome counts as an update.
                                if (keepCachedFiles && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(owner.audioCacheService.getPath(cacheItem.fileName));
                                    if (file.exists()) {
                                        localCopyAvailable = true;
                                    }
                                }

                                if (localCopyAvailable) {
                                    owner.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // Reads the state from the same cacheItem object fetched before the
                            // flag changes above.
                            CacheItem.CacheState state = cacheItem.state;

                            // if auto-downloading, download those with QUEUED state.
                            if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                // Auto-download skips live streams and non-downloadable items,
                                // leaving them QUEUED.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            // if item state is PLAYING or STREAMING, but it isn't the current item, fix to STOPPED.
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistMatchesService || !isCurrent)) {
                                // A row marked PLAYING or STREAMING that is not the service's
                                // current track is set to STOPPED.
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }

                        }

                        // make sure item is in correct state if this is current.
                        if (playlistMatchesService && isCurrent) {
                            CacheItem.CacheState state;
                            // The current row's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // the row untouched.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            } else if (owner.audioService.isPaused())
                                state = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            owner.audioCacheService.setState(uri, state);
                            updated = true;
                        }
                    }
                } else {
                    // Without a bound playback service, only the file checks run; playing-state
                    // corrections need the service.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // if cached and the local file is not kept or missing, mark as not cached.
                                    boolean localCopyAvailable = false;
                                    if (keepCachedFiles && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            localCopyAvailable = true;
                                        }
                                    }

                                    if (!localCopyAvailable) {
                                        owner.audioCacheService.setCachedFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if downloaded and not cached, mark as cached if the local file is kept.
                                    boolean localCopyAvailable = false;
                                    if (keepCachedFiles && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            localCopyAvailable = true;
                                        }
                                    }

                                    if (localCopyAvailable) {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean result is unboxed in onPostExecute to decide on a redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Skips the redraw after a cancel and when the list view is gone.
            if (!isCancelled() && updated && owner.recyclerView != null) {
                // Notify listener of redraw needed.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

//endregion CacheSyncTask


//region UI Helper methods
    /**
     * Applies the toolbar theme colors to the media controls.
     *
     * @param color - color to apply, or -1 to look it up from the toolbar theme.
     */
    private void applyToolbarTheme(int color) {
        // With -1, the theme's primary color is used if the toolbar_theme attribute resolves; if
        // it does not, themeColor keeps its previous value. Any other value is used as given.
        if (color == -1) {
            int id = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, id));
                themeColor = color;
            }
        } else themeColor = color;

        tintedColor = themeColor;
        int id = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (id != 0) {
            // The accent is derived from the toolbar theme with themeColor as its fallback
            // argument.
            tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, id), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolors the icon shapes with themeColor while keeping their transparency.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist template is handed to the manager through setCurrentPlaylist before the service
     * starts. The extras name the resource arrays to expand and the file to save to afterwards.
     */
    private void expandPlaylist() {
        // expand playlist in background
        Intent ii = new Intent("com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio251123_PlaylistManager.class);
        // The template gets path, source, order and owner but no track resources; the manager
        // expands it from the resource ids in the extras, so both must name the same arrays as
        // onCreate uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251123/radio_playlist_901450_650169_251123";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio251123_PlaylistManager.setCurrentPlaylist(expander.build());
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251123_track_files);
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251123_track_titles);
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251123_track_descriptions);
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251123_track_types);
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251123_playlist.json");
        // With save-after-expanding set, the manager writes the expanded playlist to the same file
        // loadPlaylist reads.
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(ii);

        // show spinner animation
        startRefreshAnimation();
    }

    private void refreshList() {

        if (recyclerView == null)
            return;

        // The adapter is created only once; later calls just swap its playlist so row views are
        // kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio251123));
        }

        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }


        // Scrolls back to the first fully visible row saved by savePlaybackState, or row 0 if
        // nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // auto-play the requested track, or the first track, if needed.
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // For example, with autoPlayTrack 3 and the service playing, nothing starts but the
            // request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (playFirstOnConnect) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0); // play first track on new list
                }
            }
            else
                return;

            // Reached after either request, so playing the first track is tried once per playlist.
            playFirstOnConnect = false;
        }
    }

    //endregion UI Helper methods


//region General Helper methods
    private static String getEventKey() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file shared by every screen that opens the same name; repeat and
        // shuffle choices are stored there.
        return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;
        if (shuffleMode == null) {
            // Order comes from the screen's playlist, then the service's playlist order, then
            // SEQUENTIAL when neither exists.
            if (playlist != null)
                shuffleMode = playlist.order;
            else if (audioService != null)
                shuffleMode = audioService.getPlaylistOrder();
            else {
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Starts the manager's LOAD with a max age; its answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent ii = new Intent("com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.LOAD", null, this, Radio251123_PlaylistManager.class);
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251123_playlist.json");
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(ii);
    }

    private boolean isPlayingThisPlaylist() {
        // The test the receivers and controls use to decide whether the service is working on this
        // screen's playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isNewTrackInfo(String html) {
        // lastBadHtml starts null, so every non-null URI counts as new until a stream returns
        // empty stats.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Updates the given playlist from the service's playlist and hands it to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        // In the shown callers newPlaylist is the playlist field itself. If the service's playlist
        // differs from it but is the same playlist, the service's current track is located in the
        // new list; if it is a different playlist, the method returns without handing anything
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Called just before the comparisons below, whenever the service has a playlist.
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    // find the service's current item in the new playlist
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if its item still equals the
                    // service's current item; otherwise the item is searched by identity, then by
                    // URI. For example, an item found at 6 moves the new list's current index to
                    // 6.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 from a failed search leaves the new list's current index
                    // unchanged, unless isValidIndex accepts it.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's player state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // WRITE_SETTINGS needs a runtime grant only from Android 6.0 (API 23); on earlier versions
        // it is granted at install, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Stores the request before asking, because the answer arrives later through onActivityResult
     * after the system settings screen closes.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this app's package, so the user toggles
                        // write access for this app only.
                        intent.setData(Uri.parse("package:" + "com.caldelor.freemusic2019"));
                        startActivityForResult(intent, REQUEST_FOR_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * With storage permission already granted, the sound is set at once and the pending values
     * cleared. Otherwise a rationale dialog or the system prompt asks first, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is pressed, which the
                                // negative and cancel paths would already have reset.
                                ActivityCompat.requestPermissions(Radio251123.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case PERMISSIONS_REQUEST_FOR_RINGTONE:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_FOR_NOTIFICATION_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_FOR_ALARM_SOUND:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default :
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void savePlaylist() {
        Intent ii = new Intent("com.caldelor.freemusic2019.Radio251123.PlaylistManager.action.SAVE", null, this, Radio251123_PlaylistManager.class);
        ii.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251123_playlist.json");
        // The playlist travels through setCurrentPlaylist, not as an intent extra.
        Radio251123_PlaylistManager.setCurrentPlaylist(playlist);
        startService(ii);
    }

    /**
     * Saves the list position and the playlist's playback state to the preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // No fully visible row, as in an empty list, gives -1, stored as row 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current track as an
                        // index, -1 when none is selected.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    private boolean hasPhoneService() {
        boolean isPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // PHONE_TYPE_NONE means no telephony radio; any other type, or an unavailable manager,
            // counts as a phone.
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = true;
            }
        }
        else
            isPhone = true; // assume phone if we can't check

        return isPhone;
    }

    /**
     * Builds the "listening to" text for an item: title (artist, album, year) and URI.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title; // Title
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // Builds "title (artist, album, year)" from the parts that are present. For
                // example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album
                // "B" alone gives "Song (B)".
                if (showArtist || showAlbum || showYear) {
                    text = title + " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum) {
                            text += ", " + album;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showAlbum) {
                        text += album;
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }

                    text += ")";
                }
                else
                    text = title;

                // Remote items get their URI appended after a space so the shared text links to
                // the stream.
                if (audioItem.isRemote()) {
                    String uri = audioItem.uri;

                    if (text.length() > 0)
                        text += " " + uri;
                    else
                        text = uri;
                }
            }
            else {
                // No title. Just show URI if there is one.
                String uri = audioItem.uri;
                // Without a title the URI alone is used; with neither, the result is empty.
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }

        // A non-empty result is wrapped in the listening_to string. Empty text is returned as is.
        return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the requested
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index, including the -1 a cleared pending value would give, leaves
                // audioItem null and shows the error toast.
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Live streams cannot become a sound, and a ringtone also needs telephony;
                    // notification and alarm sounds skip that second check.
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set RINGTONE on non-phone devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The copy and registration are done by SetRingtoneService from the item,
                        // the playlist folder and the RingtoneManager type.
                        Intent ii = new Intent(this, SetRingtoneService.class);
                        ii.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ii.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ii.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ii);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set because external storage is not mounted.
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types used in this screen are accepted; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Helper method that shows a confirmation option dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; back or an
        // outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows a toast with the given text.
     */
    private void showToast(String text) {
        // Null or empty text is ignored, so callers can pass optional messages directly.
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

    private void setTimeText(String text) {
        // Looks up the time view lazily, since onStop and the restart paths can leave it
        // unresolved.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner; without the item the request
        // is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears the deferred request even when there is no item, so a later menu build does not
        // start a stale spinner.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist, which leaves the controls
        // alone when another screen owns playback.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is refreshed from the service only when the view reference was
                // dropped, as onStop and playTrack do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1)
                    timeText = TimeFormatter.format(position);
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single once-a-second chain even when
                        // this is called repeatedly.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else
                setTimeText("0:00");

            // Pause shows only while the service is actually playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Updates the service, the screen's playlist and the stored preference, so the choice
        // holds across screens and restarts.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // persist repeat mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setShuffleMode(Playlist.PlaylistOrder order, String msg) {
        // Both the screen's playlist and the service's playlist take the new order; when they are
        // the same object the second write repeats the first.
        if (playlist != null)
            playlist.order = order;

        Playlist temp = null;
        if (audioService != null)
            temp = audioService.getPlaylist();
        if (temp != null)
            temp.order = order;

        // persist shuffle mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored under the same key for every screen that shares this preferences file.
                editor.putString("PLAYLIST_MODE", order.name());

                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title and is what onSaveInstanceState stores.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts playing the track at the given index.
     */
    private void playTrack(int trackIndex) {
        // The playlist's index moves even when the adapter has no item there, but playback starts
        // only for an existing item and a bound service.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent ii = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                ii.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
                startService(ii);

                // Dropping the title view makes the next updatePlaybackUi re-read the now-playing
                // text for the new track.
                trackTitleView = null;
                // If the connection was lost, binding again with the same play intent lets the
                // connection callback refresh the controls once it reconnects.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(ii, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean visible) {
        // Pause is shown only when asked for and the service is on this playlist. For example, a
        // playing service on another playlist leaves the play button visible.
        boolean showPause = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
//endregion Helper methods


//region Async task callback methods
    /**
     * Fills the track info fields from the item and the stream's listener stats.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        // Stats are used only when present and not the empty sentinel; otherwise the dialog shows
        // just the item's title and description.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title from the stream is added below the item title, separated by a
            // blank line.
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // The stream section lists online status (status != 0 counts as online), current and
            // unique listeners, peak and maximum listeners, and bitrate, one per line.
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows TrackInfo dialog on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task fields are cleared on the calling thread, before the dialog work is posted to
        // the handler.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner is removed before the details dialog is shown, and the scroll is
                    // reset so a new description starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    //endregion Async task callback methods
}
