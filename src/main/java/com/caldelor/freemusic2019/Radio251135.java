/*
 * Shows a radio playlist and drives its playback through an AudioService, following progress, play
 * and pause state and the now-playing title from that service's local broadcasts. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved as a
 * JSON file by Radio251135_PlaylistManager, which answers through PlaylistManagerReceiver. Each
 * playlist that arrives is reconciled with the one the service holds by syncServicePlaylist.
 * Long-pressing a track opens a menu whose actions fetch track info into a dialog, share, download
 * or clear cached audio, or set the track as a system sound after the write-settings and storage
 * permission steps. onStart binds the audio and cache services and registers three local
 * receivers, and onStop saves the playlist and undoes both, so those two calls must stay paired.
 */
package com.caldelor.freemusic2019;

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
 * Control buttons report to onClick, row taps to onItemClick and row long-presses to
 * onCreateTrackMenu. The items that menu adds come back through onContextItemSelected, which reads
 * the action from the group id and the track position from the item id.
 */
public class Radio251135 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener 
{
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";
    /**
     * Ids for the two managed dialogs. showDialog with TRACK_INFO_PROGRESS_DIALOG makes
     * onPrepareDialog start a metadata fetch. showTrackInfo later swaps it for
     * SHOW_TRACK_INFO_DIALOG, whose views onPrepareDialog fills from the trackInfo fields.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the codes 1 to 3 that requestStoragePermissionAndSet passes to
     * requestPermissions.
     */
    private static final int WRITE_SETTINGS_FOR_RINGTONE_REQUEST_CODE = 50;
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper adapterHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate. The three receivers registered on it in onStart only hear broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private int toolbarColor;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * -1 marks it as unset, and onCreate then fills it from StationInfo.getStationId. Both share
     * paths pass it to StationInfo.getStationName when there is no track text to share.
     */
    int themeColor = -1;
    private static final int STREAM_TYPE_FOR_AUDIO_MANAGER = AudioManager.STREAM_MUSIC;

    /**
     * volatile, so reads from other threads see the latest value. isNewBadHtml compares a stream
     * uri with it; in this class it is only restored from and written to the instance state
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track info text. It is captured in onSaveInstanceState while
     * the dialog is showing and reapplied by a post in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog and saved in
     * onSaveInstanceState, so a recreated activity can redraw the info dialog without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The running metadata fetch, set in onPrepareDialog. Cancelling the progress dialog and
     * onDestroy cancel it with interruption; showTrackInfo and a failed asset open clear it.
     */
    TrackInfoTask trackInfoTask;

    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;

    /**
     * Item whose info is being fetched. It is set before showDialog(TRACK_INFO_PROGRESS_DIALOG)
     * because onPrepareDialog reads it to choose the fetch. It is parcelled into the saved state
     * so a recreated progress dialog can fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * playlistExpandable says the playlist comes through Radio251135_PlaylistManager.
     * needRefreshAction keeps the refresh menu item. progressActive asks onCreateOptionsMenu to
     * start the refresh spinner once the item exists. All three are saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressActive;

    /**
     * Null until onCreateOptionsMenu runs, and left null when the refresh item is removed;
     * startRefreshSpinner falls back to progressActive while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist this screen lists. It is replaced by the service's instance when both hold the
     * same playlist, and by the manager's result after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * When set, track 0 is started once both the service and a playlist are present. onCreate sets
     * it false, and refreshList and the service connection clear it after use.
     */
    private boolean pendingAutoPlay;

    /**
     * Reference taken from the ServiceBinder when the bind completes; null before that and after
     * onDestroy. Most callers check it for null.
     */
    private AudioService audioService;

    private static final String APP_SETTINGS_SHARED_PREFS_NAME = "com.caldelor.freemusic2019.AudioActivity";
    private static final String TRACK_INDEX = "com.caldelor.freemusic2019.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "com.caldelor.freemusic2019.extra.PLAYER_TYPE";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private CacheHandle cacheHandle;
    /**
     * Set when the activity is kept across a configuration change and reset in onPause; nothing
     * else in this class reads it.
     */
    private boolean configChanging;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, matching the menu group ids) and track
     * position, held while a permission dialog or the settings screen is open. -1 means no request
     * is pending, and each path that ends a request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private TextView timeCurrentView;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A CacheSyncTask, if one runs; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Set in onCreate. refreshList scrolls it to the saved row, and savePlaybackState reads the
     * first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    private String statusText;

    /**
     * Starting values until applyToolbarTheme replaces them with the theme or toolbar colour.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;

    /**
     * serviceBound is set when the audio service connects. serviceBindRequested is set before each
     * bindService call, so onStart doesn't bind again while a connection is still pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the track menu entries. They are only assigned here, so as initialised the
     * track menu offers track info and share, and groups 1 to 3 are ignored in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * shareMenuVisible keeps the share item in the options menu; blinkVisible is the phase of the
     * paused-time blink.
     */
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;

    /**
     * 86,400,000 ms, which is 24 hours. It is passed to loadPlaylist as the max-age extra when no
     * track info dialog is involved.
     */
    private static final long MAX_CACHED_PLAYLIST_AGE = 86400000;

    /**
     * Created with no looper argument, so it posts to the thread that built the activity. Task
     * callbacks and onPrepareDialog use it to run dialog changes as a later message on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Keys for the instance state bundle, written in onSaveInstanceState and read in onCreate.
     * Changing a key means a recreated activity no longer finds the value saved before the change.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Keys for getPreferences(MODE_PRIVATE), this activity's own preferences, written by
     * savePlaybackState. Only LIST_INDEX is read back here, by refreshList.
     */
    private static final String PLAYER_STATE = "playerState";

    private static final String CURRENT_TRACK = "currentTrack";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    private static final String LIST_INDEX = "listIndex";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Playlist file name sent with every load, save and expand request, and used for the reload
     * PendingIntent in the download-and-play action.
     */
    private static final String FILENAME_PARAM = "Radio251135_playlist.json";

    /**
     * Extra keys and actions understood by Radio251135_PlaylistManager. The action names are
     * specific to this screen, and PlaylistManagerReceiver listens for broadcasts under the same
     * prefix.
     */
    private static final String MAX_AGE_MILLISECS = "com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String SAVE_AFTER_EXPANDING = "com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String DESCRIPTIONS_EXTRA = "com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String FILENAME_EXTRA = "com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME";
    private static final String FILES_EXTRA = "com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_EXTRA = "com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_TYPES_EXTRA = "com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String LOAD_ACTION = "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.caldelor.freemusic2019.Radio251135.PlaylistManager.action.EXPAND";
    
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList first has both a playlist and the service acts on it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Used by the bind in onStart and by playTrack. Each connection reconciles the screen's
     * playlist with the one the service holds before any auto play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so calls on
            // audioService are direct method calls; the result is checked for null before use
            // below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Draws the current position and buttons as soon as the service is known.
            updateProgressUi();
            // A paused service on this playlist is shown by blinking the time text, the same as a
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already has a non-empty playlist. If it is the same playlist, the
                // screen adopts the service's instance so both share its current index and state,
                // and the adapter is pointed at it too; a different playlist is left in the
                // service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                    // The service has no playlist or an empty one, so it gets this screen's. Auto
                    // play is switched off on every hand-over here; playback starts only through
                    // explicit play intents.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over pendingAutoPlay. Both are
                // cleared so a later reconnect doesn't start playback again, and the return skips
                // the track-0 case.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Builds the share text for an item. For example, title "Song", album "Hits" and year "1999"
     * give "Song (Hits, 1999)", and with only an artist "Band" it becomes "Song (Band)". A remote
     * item adds a space and its uri. An item with no title shows just its uri. The result is
     * wrapped in the listening_to string, or empty when there is nothing to show.
     */
    private String formatNowPlaying(AudioItem item) {
        String performer = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                performer = title;

                // hasArtist reflects the album, hasDate the year and hasPerformer the artist, and
                // the parts always appear in that order. For example, no album, year 1999 and
                // artist Band give Song (1999, Band).
                hasArtist = album != null && album.length() > 0;
                boolean hasDate;
                hasDate = year != null && year.length() > 0;
                boolean hasPerformer;
                hasPerformer = artist != null && artist.length() > 0;
                if (hasArtist || hasDate || hasPerformer) {
                    performer = title + " (";
                    if (hasArtist) {
                        performer = performer + album;
                        if (hasDate) {
                            performer = performer + ", " + year;
                        }
                        if (hasPerformer) {
                            performer = performer + ", " + artist;
                        }
                    } else if (hasDate) {
                        performer = performer + year;
                        if (hasPerformer) {
                            performer = performer + ", " + artist;
                        }
                    } else if (hasPerformer) {
                        performer += artist;
                    }
                    performer += ")";
                }
                if (item.isRemote()) {
                    if (performer.length() > 0) {
                        performer = performer + " ";
                    }
                    performer = performer + item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    performer = item.uri;
                }
            }
        }
        return performer.length() > 0 ? getString(R.string.listening_to, performer) : "";
    }

    /**
     * Stores the request before anything else, because onRequestPermissionsResult and the dialog
     * listeners read the pending fields rather than the arguments. The sound type doubles as the
     * permission request code, so it must stay within 1 to 3 for the result to be mapped.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // With permission already held, the sound is set at once and the pending values are
        // cleared.
        if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined once before. The explanation dialog then asks first,
            // and only OK goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            // Any button other than BUTTON_POSITIVE, or cancelling, drops the
                            // pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio251135.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio251135.this.pendingRingtoneType);
                                break;
                            default:
                                Radio251135.this.pendingRingtoneType = -1;
                                Radio251135.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio251135.this.pendingRingtoneType = -1;
                        Radio251135.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Type 3 (alarm) becomes TYPE_ALARM here as well. Any other type sets nothing but
            // still clears the pending values.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Bound in onStart and unbound in onStop, so the connect callback runs once per start.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // Sets the current cache file and then calls mergeCacheFile with this screen's file
            // name. Both names are fixed, and this runs again on every connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio251135_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text and flips blinkVisible, so the text
     * alternates between ticks. It runs while playback is paused; stopProgressBlink stops it and
     * leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once and reposts itself after 1000 ms only while the service reports
     * playing, so the chain ends by itself on pause or stop. A position of -1 means none is known
     * and is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 is passed straight to the seek bar, which ProgressBar keeps within
                        // its range.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }

                // Without a seek bar only the time text is refreshed. The chain is reposted on the
                // time view, which setCurrentTimeText has just looked up if it was missing.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton. A button
     * press dismisses the dialog without cancelling it, so onCancelListener only sees back presses
     * and touches outside.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when playing is true and the
     * service is on this screen's playlist, so playback of another playlist still shows play here.
     * Buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the age limit
     * along. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
     * makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(LOAD_ACTION, null, this, Radio251135_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, FILENAME_PARAM);
        intent.putExtra(MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * Result path of a metadata fetch. The task fields are cleared at once. The dialog work is
     * posted to handler, so it runs on the handler's thread after the current message; there the
     * progress dialog is removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcastInfo;
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // The stats are compared by reference with ListenerStats.empty(), so only null
                    // or that exact object skips the stream section and uses the bare title.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String name = stats.getSongTitle();
                        // A non-empty song title goes under the item title after a blank line. For
                        // example, title Jazz and song Tune give Jazz, an empty line, then Tune.
                        if (name.length() > 0) {
                            name = item.title + newline + newline + name;
                        } else {
                            name = item.title;
                        }
                        trackInfoTitle = name;

                        StringBuilder sb = new StringBuilder();
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate. A status of 0 shows offline and any other value shows online.
                        sb.append(getString(stats.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, stats.bitrate));
                        shoutcastInfo = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and only the title, stream stats and description appear. The scroll starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the order on this screen's playlist and on the service's, which may be the same object.
     * The name is persisted under PLAYLIST_MODE so getPlaylistMode and later playlist builds use
     * it. A null or empty message shows no toast, which the options menu uses.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String resultMessage) {
        if (playlist != null) {
            playlist.order = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        // commit writes to storage before returning.
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (resultMessage != null && resultMessage.length() > 0) {
            showToast(resultMessage);
        }
    }

    /**
     * Same as setPlaylistMode for the repeat mode, stored under REPEAT_MODE. The service is
     * updated through its setter, while the screen's playlist gets the field directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String resultMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (resultMessage != null && resultMessage.length() > 0) {
            showToast(resultMessage);
        }
    }

    /**
     * False without the cache service or with a null or empty name. Otherwise the cache service
     * resolves the name to a path, which is checked on disk. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml and false for null. In onPrepareDialog a
     * live stream whose uri equals lastBadHtml skips the stream download and shows empty stats.
     * While lastBadHtml is null, every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * On Android 6.0 and later the write-settings permission can't be requested at runtime; the
     * user must allow it on a system screen. OK opens that screen for this package, and
     * onActivityResult picks up the stored request when it returns.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS needs the package uri so the screen opens
                        // on this app. The package name is written out here and has to match the
                        // application id.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));

                        startActivityForResult(intent, WRITE_SETTINGS_FOR_RINGTONE_REQUEST_CODE);
                        break;
                    default:
                        Radio251135.this.pendingRingtoneType = -1;
                        Radio251135.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio251135.this.pendingRingtoneType = -1;
                Radio251135.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and player state when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist doesn't match the screen's current one but is the
                // same playlist as the new one, the current position has to be found again in the
                // new instance.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is looked up in the new playlist, first as an item
                    // and then by uri, and -1 stays when neither finds it. For example, service
                    // index -1 with the current item at index 2 of the new playlist gives 2.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index that isn't valid for the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied, so the new
                // instance reflects playing or paused before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, when it matched, or when the index was
            // carried over; a service on an unrelated playlist returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing for null or empty text.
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
     * -1 means no colour was given, so the text colour is read from the toolbar theme's primary
     * colour if that attribute resolves. The highlight colour is the theme's accent, falling back
     * to the text colour. Play, pause and stop icons are tinted with SRC_IN, which keeps their
     * shape and replaces their colour.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeAttributeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeAttributeId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeAttributeId));
            }
        } else {
            this.textColor = toolbarColor;
        }

        this.highlightColor = this.textColor;
        int themeAttributeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeAttributeId != 0) {
            this.highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAttributeId), this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid position, not a live
     * stream, and for ringtones a phone service. Only then does SetRingtoneService get the item,
     * the playlist folder and the type. ringtoneType must be a RingtoneManager type, because
     * soundTypeName throws on others. For example, a live stream set as alarm shows
     * unable_to_set_live_stream with the alarm sound name.
     */
    private void setAsSound(int position, int ringtoneType) {
        AudioItem item;

        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is kept in statusText so it survives recreation and so the receivers can tell
     * whether the title already shows no_track.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the sound types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Passing a menu
     * group id such as 3 throws.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter rather than the playlist, and
     * sends the service a play intent carrying the position. Nothing plays when the adapter or
     * service is missing, though the cursor has still moved. recyclerView must already exist,
     * which onCreate ensures.
     */
    private void playTrack(int position) {

        AudioItem track;
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            track = (AudioItem) listAdapter.getItem(position);
        } else {
            track = null;
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX, position);
            startService(intent);

            // Dropping the cached title view makes the next updateProgressUi fetch the now-playing
            // text again, since it only sets the title while trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // startService alone gives no reference to the service. The bind delivers it
                // through audioServiceConnection, which then refreshes the UI.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Returns radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The seed playlist is built here and stored with setCurrentPlaylist before startService, so
     * it is in place when the manager handles the request. The manager then expands it from the
     * four resource arrays and saves it. Completion comes back as PLAYLIST_EXPANDED, which stops
     * the spinner started here. Repeat OFF lasts only until the receiver applies the saved repeat
     * mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Radio251135.EXPAND_ACTION, null,
                this.getApplicationContext(), Radio251135_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio251135/radio_playlist_901450_650169_251135";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.order = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();

        Radio251135_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra(FILES_EXTRA, R.array.Radio251135_track_files);
        intent.putExtra(TITLES_EXTRA, R.array.Radio251135_track_titles);
        intent.putExtra(DESCRIPTIONS_EXTRA, R.array.Radio251135_track_descriptions);
        intent.putExtra(TRACK_TYPES_EXTRA, R.array.Radio251135_track_types);
        intent.putExtra(FILENAME_EXTRA, FILENAME_PARAM);
        intent.putExtra(SAVE_AFTER_EXPANDING, true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePlaybackState. Auto play happens only when the service is stopped,
     * or paused on a different playlist, so it never interrupts playback or a pause of this
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        boolean isPlaying;
        int position = 0;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251135));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            // isPlaying here means the service holds this playlist. autoPlayTrack is reset whether
            // or not it played; for example, track 2 with the service paused on this playlist is
            // dropped.
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true
                        || ((audioService.isPaused() == true && isPlaying == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true
                        || ((audioService.isPaused() == true && isPlaying == false))) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the shuffle and repeat modes are not
     * tied to this activity's class the way the list position is.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences(APP_SETTINGS_SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Falls back from the saved value to the playlist's order, then the service's, then
     * SEQUENTIAL. With nothing saved, no playlist and no service, the result is SEQUENTIAL.
     * valueOf throws IllegalArgumentException if the stored name is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        SharedPreferences prefs = getSettingsPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistOrder playlistMode = savedMode != null ? Playlist.PlaylistOrder.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * OFF when nothing is stored; as in getPlaylistMode, an unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSettingsPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Does nothing without a layout manager. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, such as in an empty list, and that is stored as 0. With a
     * playlist, its player state name and current index are stored too. Runs on pause and before a
     * refresh.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False until the service is bound, so receivers and button updates ignore the service until
     * then, and also while it plays a different playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the text visible so it is not stuck hidden mid-blink; nothing happens until the time
     * view has been looked up.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
     * devices without telephony, returns false. The result hides the ringtone menu entry and
     * blocks ringtones in setAsSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded and nothing is left pending.
     * Otherwise progressActive asks onCreateOptionsMenu to do it when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean animate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }
        progressActive = animate;
    }

    /**
     * The seek bar is looked up here if missing; the time text is reset either way.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears progressActive, so a later menu rebuild doesn't restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Acts only when the service plays this screen's playlist. The title is set only while
     * trackTitleView is null, which happens after playTrack or onStop reset it; setTrackTitle then
     * caches the view. Any pending progress tick is removed before a new one is posted, so
     * repeated calls keep a single 1000 ms chain.
     */
    private void updateProgressUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String posAsTime = position != -1 ? TimeFormatter.format(position) : "0:00";

                setCurrentTimeText(posAsTime);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored with setCurrentPlaylist before the save request, the same hand-off
     * expandPlaylist uses; the PLAYLIST_SAVED answer needs no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(SAVE_ACTION, null, this, Radio251135_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, FILENAME_PARAM);
        Radio251135_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (!(position < 0)) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the position, which
     * onContextItemSelected decodes. Track info is added only for a non-null item and ringtone
     * only with phone service; an invalid position adds nothing at all.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return adapterHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here. If the permission is now granted and a
     * request is still pending, it continues to the storage permission step; otherwise the pending
     * request is dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_FOR_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current index. Prev and next use the
     * service only when it is on this playlist; otherwise they just move this playlist's cursor
     * and redraw the rows without playing anything.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(this.playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The index is whatever getCurrentIndex returns, which can be -1 when the
                        // playlist has no current track, and 0 when there is no playlist.
                        intent.putExtra(TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra(PLAYER_TYPE, 3);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                case R.id.next:
                    if (!isPlayingCurrentPlaylist()) {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved or
                // fallback mode.
                case R.id.indicator_shuffle:
                    Playlist.PlaylistOrder currentMode = getPlaylistMode();
                    if (currentMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                        currentMode = Playlist.PlaylistOrder.SHUFFLE;
                        setPlaylistMode(currentMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        currentMode = Playlist.PlaylistOrder.SEQUENTIAL;
                        setPlaylistMode(currentMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
                    // mode; for example, a stored ALL_TRACKS becomes OFF with repeat_is_off.
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    switch (currentRepeatMode) {
                        case ONE_TRACK:
                            currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(currentRepeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(currentRepeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            currentRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(currentRepeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every listed group returns true, even when its conditions fail and nothing happens; only
     * item id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id is the track position. These must match
        // the ids added in onCreateTrackMenu.
        switch (item.getGroupId()) {
            // Sound types first need the write-settings permission and then storage. The type
            // number is passed on unchanged and is mapped to a RingtoneManager type only when the
            // sound is set.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares plain text through ACTION_SEND. When there is no text describing the track,
            // the station name is used, wrapped the same way as formatNowPlaying's output.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String intentString = formatNowPlaying(item1);
                            if (intentString.length() == 0) {
                                String station = StationInfo.getStationName(this, themeColor);
                                intentString = getString(R.string.listening_to, station);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or by a DELETE intent to
            // that service when not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem5 = playlist.getItem(trackIndex);
                    if (audioItem5 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem5.uri);
                        } else {
                            Intent audioItemName = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioItemName.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem5.uri);
                            startService(audioItemName);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the action does
            // nothing.
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem audioItem4 = playlist.getItem(trackIndex);
                    if (audioItem4 != null) {
                        audioCacheService.cancelDownload(audioItem4.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop only act on the row that is the current item of the playlist the
            // service is playing.
            case 16:
                if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets the stored progress of the track to 0, stopping playback first when it is the
            // service's current item, and redraws the rows. Without a cache service only the
            // current track is stopped.
            case 18:
                if (!(audioService == null || playlist == null)) {
                    boolean stale = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        stale = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        stale = true;
                    }
                    if (stale) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Download only, for items that are downloadable and not live streams; AUTOPLAY false
            // is sent on the intent path.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem3 = playlist.getItem(trackIndex);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem3.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem3.uri);
                        downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Download, then play. The service's play intent carries the position, player type,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file. Each PendingIntent gets its own request code from NotificationIds.next(),
            // because PendingIntents whose intents differ only in extras would otherwise be
            // shared.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(trackIndex);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        int requestCode = NotificationIds.next();
                        Playlist playlist = this.playlist;

                        String title = audioItem2.title;
                        Intent onCompletedIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", null, this, AudioService.class);
                        onCompletedIntent.putExtra(TRACK_INDEX, trackIndex);
                        onCompletedIntent.putExtra(PLAYER_TYPE, 3);

                        if (playlist != null) {
                            onCompletedIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", playlist.id);
                        }

                        onCompletedIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", Radio251135_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            onCompletedIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio251135_PlaylistManager.createLoadIntent(this, "Radio251135_playlist.json");
                        onCompletedIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0));

                        PendingIntent playFileIntent = PendingIntent.getService(this, requestCode, onCompletedIntent, 0);

                        if (playFileIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem2.uri, false, true, playFileIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem2.uri);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", playFileIntent);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, then gets the playlist: straight from
     * resource arrays when it isn't expandable, or from the playlist manager otherwise. The
     * manager's answer is handled by the receiver that onStart registers.
     */
    @Override
    public void onCreate(Bundle b) {
        boolean showingTrackInfo;
        Intent intent;
        super.onCreate(b);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio251135_activity_title);
        ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);
        if (musicView != null) {
            musicView.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated layout declares instead of replacing it.
            musicView.setInflatedId(View.NO_ID);
            View musicControls = musicView.inflate();
            if (musicControls == null) {
                musicView.setVisibility(View.GONE);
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
        // The layout must contain this list; several methods use recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationInfo.getStationId(this);
        }

        // The local flag is also true while a fetch was pending, so with either dialog open the
        // playlist load below passes a max age of 0.
        showingTrackInfo = false;
        if (b != null) {
            showingTrackInfo = b.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = b.getString(LAST_BAD_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) b.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = b.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = b.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = b.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = b.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = b.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = b.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = b.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = b.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = b.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = b.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = b.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);

        }

        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        pendingAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist. On a fresh start the expandable flag is computed,
        // and a running expansion shows the spinner.
        if (!Radio251135_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251135_track_types,
                    R.array.Radio251135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!(this.showingTrackInfo || showingTrackInfo) ? MAX_CACHED_PLAYLIST_AGE : 0);
            } else {
                // A non-expandable playlist is built at once from the resource arrays with the
                // saved order and no repeat, and is listed immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio251135/radio_playlist_901450_650169_251135";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio251135_track_files,
                        R.array.Radio251135_track_titles,
                        R.array.Radio251135_track_descriptions,
                        R.array.Radio251135_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.order = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (b == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251135_track_types, R.array.Radio251135_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio251135_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(STREAM_TYPE_FOR_AUDIO_MANAGER);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text colour from the theme; onToolbarSwatchReady may apply a real colour
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Creates each managed dialog once, and onPrepareDialog fills it on every show. Cancelling the
     * progress dialog cancels a running fetch and removes the dialog, so the next show builds it
     * again. The info dialog's view is kept in trackInfoView for onPrepareDialog and for the
     * scroll position saved in onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item stays only when the playlist can be refreshed. A spinner requested before
     * the menu existed is started now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * audioService is only dropped here; the binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items act only with a playlist. Shuffle items are not marked handled, so they also
     * reach super. Refresh saves the list position first, then rebuilds the playlist through the
     * manager.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:

                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text unless it is empty or no_track,
            // plus the uri of a remote item. Without an active service, the playlist's current
            // item is described by formatNowPlaying; if nothing remains, the station name is used.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }


                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    title = formatNowPlaying(audioItem);
                }
                if (title.length() == 0) {
                    String station = StationInfo.getStationName(this, themeColor);

                    title = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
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

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the info dialog, or starts the fetch behind the progress dialog. Each info section has
     * a heading, a divider and a text view, all shown only when its value is non-empty. htmlError
     * and shoutcastHeadingVisibility are reused as the value and visibility for every section in
     * turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView titleTextView;
        String htmlError;

        int shoutcastHeadingVisibility;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows track_has_no_title.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleTextView.setText(R.string.track_has_no_title);
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        htmlError = trackInfoArtist;
                    } else {
                        htmlError = null;
                    }
                    if (htmlError != null && htmlError.length() > 0) {
                        shoutcastHeadingVisibility = View.VISIBLE;
                    } else {
                        shoutcastHeadingVisibility = View.GONE;
                    }
                    if (artistHeading != null) {
                        artistHeading.setVisibility(shoutcastHeadingVisibility);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(shoutcastHeadingVisibility);
                    }

                    if (artistTextView != null) {
                        if (shoutcastHeadingVisibility == View.VISIBLE) {
                            artistTextView.setText(htmlError);
                        }

                        artistTextView.setVisibility(shoutcastHeadingVisibility);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        htmlError = trackInfoAlbum;
                    } else {
                        htmlError = null;
                    }
                    if (htmlError != null && htmlError.length() > 0) {
                        shoutcastHeadingVisibility = View.VISIBLE;
                    } else {
                        shoutcastHeadingVisibility = View.GONE;
                    }
                    if (albumHeading != null) {
                        albumHeading.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (albumTextView != null) {
                        if (shoutcastHeadingVisibility == View.VISIBLE) {
                            albumTextView.setText(htmlError);
                        }
                        albumTextView.setVisibility(shoutcastHeadingVisibility);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        htmlError = trackInfoYear;
                    } else {
                        htmlError = null;
                    }
                    if (htmlError != null && htmlError.length() > 0) {
                        shoutcastHeadingVisibility = View.VISIBLE;
                    } else {
                        shoutcastHeadingVisibility = View.GONE;
                    }
                    if (yearHeading != null) {
                        yearHeading.setVisibility(shoutcastHeadingVisibility);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (yearTextView != null) {
                        if (shoutcastHeadingVisibility == View.VISIBLE) {
                            yearTextView.setText(htmlError);
                        }
                        yearTextView.setVisibility(shoutcastHeadingVisibility);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        htmlError = trackInfoShoutcast;
                    } else {
                        htmlError = null;
                    }
                    if (htmlError != null && htmlError.length() > 0) {
                        shoutcastHeadingVisibility = View.VISIBLE;
                    } else {
                        shoutcastHeadingVisibility = View.GONE;
                    }
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(shoutcastHeadingVisibility);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(shoutcastHeadingVisibility);
                    }

                    if (shoutcastTextView != null) {
                        if (shoutcastHeadingVisibility == View.VISIBLE) {
                            shoutcastTextView.setText(htmlError);
                        }

                        shoutcastTextView.setVisibility(shoutcastHeadingVisibility);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        htmlError = trackInfoDescription;
                    } else {
                        htmlError = null;
                    }
                    if (htmlError != null && htmlError.length() > 0) {
                        shoutcastHeadingVisibility = View.VISIBLE;
                    } else {
                        shoutcastHeadingVisibility = View.GONE;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(shoutcastHeadingVisibility);
                    }
                    if (descriptionTextView != null) {
                        if (shoutcastHeadingVisibility == View.VISIBLE) {
                            descriptionTextView.setText(htmlError);
                        }
                        descriptionTextView.setVisibility(shoutcastHeadingVisibility);
                        // The scroll is posted so it runs after the text has been laid out; before
                        // layout there is no height to scroll within.
                        if (shoutcastHeadingVisibility == View.VISIBLE) {
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio251135.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            // Chooses the fetch. A live stream downloads stream data, unless its uri equals
            // lastBadHtml, in which case empty stats are shown at once. An asset reads the
            // packaged file, and anything else fetches the uri as a stream. With no pending item,
            // the dialog is removed and an error shown.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            FileCallbacks streamTask = new FileCallbacks(new TrackInfoDownloadListener(this, trackItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                            return;
                        }
                        showTrackInfo(trackItem, ListenerStats.empty());
                        return;
                    }
                    pendingTrackInfoItem = trackItem;
                    TrackInfoCallback callbacks = new TrackInfoReceiver(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetTask;
                        try {
                            String trackFileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder prefixes the asset path; for example, folder
                            // Radio251135 and uri a.mp3 open Radio251135/a.mp3. A null or empty
                            // folder leaves the uri as is.
                            if (!(folder == null || "".equals(folder))) {
                                trackFileName = folder + "/" + trackFileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(trackFileName);
                            assetTask.execute(assetFd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        Toast.makeText(Radio251135.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(callbacks);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(trackItem.uri);
                    return;
                }
                // No item to fetch: the dialog is removed on a later message and an error is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Radio251135.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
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
            // Request codes 1–3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. For
            // example, alarm arrives as code 3 and is set as TYPE_ALARM, the only alarm value
            // soundTypeName accepts.
            case 1:
                // An empty grantResults means the request was interrupted, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every request code, including ones passed to super, so a stale track index
        // can't be reused by a later request.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status repeats the expansion and a SAVED status
     * reloads the file with a 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251135_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows; otherwise no
     * value is stored and onCreate falls back to 0. pendingTrackInfoItem is parcelled only when
     * set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio and cache services once per start, and serviceBindRequested blocks a second
     * bind while one is pending. It then registers the three local receivers, each only if not
     * already registered, and draws from any service reference still held. onStop undoes all of
     * this.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 3 is the intent used for binding; BIND_AUTO_CREATE
            // creates the service if it isn't running.
            Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateProgressUi();
    }

    /**
     * Saves the playlist when it is expandable and the manager is idle. It then cancels sync work,
     * unbinds both services, unregisters the receivers and stops the blink and the progress chain.
     * Cached views are dropped, so the next start looks them up again and updateProgressUi
     * refreshes the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && Radio251135_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(audioCacheServiceConnection);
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
        stopProgressBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch colour, so the controls keep their background. The text colour is
        // still applied, and there -1 selects the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts from the audio service. Everything is ignored unless the
     * service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String text;
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");

                intent.getIntExtra(PLAYER_TYPE, 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    // Preparing shows the new title and the pause button, resets the position to
                    // 0:00 and stops any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play; the title is blanked unless it
                    // already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and the title is not no_track is replaced by an empty title; for
                // example, a stopped service announcing a station name leaves the title blank.
                text = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same playlist as the old one.
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist newPlaylist = Radio251135_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The saved repeat and order modes override whatever the loaded file carries.
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // The service is reconciled, the list redrawn and the playlist saved. When the
                    // service was on the old playlist, it is handed the new instance too.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The local serviceBound holds the same test as on load: the service has no
                // playlist, or the old one.
                boolean serviceBound = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio251135.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist playlist = Radio251135_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio251135.this.playlist = playlist;

                    Radio251135.this.playlist.repeatMode = repeatMode;
                    Radio251135.this.playlist.order = order;
                    syncServicePlaylist(Radio251135.this.playlist);
                    refreshList();
                    if (serviceBound) {
                        audioService.setPlaylist(Radio251135.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if (!"com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.caldelor.freemusic2019.Radio251135.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only ERROR_EXPANDING needs action, which stops the spinner. Loading and
                    // saving errors change nothing, and a missing status is ignored. valueOf
                    // throws on an unknown status name.
                    String extraStatus = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
                    if (extraStatus != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }

                }
            }
        }
    }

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
     * Background check of each track's cache record against files on disk and the service's
     * playback state. The activity field must point at the owning screen before execute, since
     * doInBackground reads it without a check. onPostExecute redraws the rows when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio251135 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            AudioItem currentItem;

            boolean playerType;
            boolean currentTrack;
            String cacheFileName;
            AudioItem audioItem;

            boolean updated = false;
            int i;
            int n;
            // Needs the playlist and the cache service; otherwise it returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean saveCachedTracks = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playerType here means the service is on this playlist. Otherwise
                    // currentTrack is compared with AudioItem.empty() rather than the service's
                    // item.
                    playerType = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playerType) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            cacheFileName = audioItem.uri;
                            currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(cacheFileName)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(cacheFileName);

                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED track without the flag gets it when caching
                                // is on and the file exists, and drops back to NONE otherwise.
                                if (info.cached) {
                                    if (!(saveCachedTracks && activity.cachedFileExists(info.fileName))) {
                                        activity.audioCacheService.setCachedFlag(cacheFileName, false);
                                        updated = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCachedTracks && activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setCachedFlag(cacheFileName, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheFileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // With auto download on, a QUEUED track that is downloadable and
                                // not live is started. A PLAYING or STREAMING record for any track
                                // other than the service's current one on this playlist becomes
                                // STOPPED.
                                CacheItem.CacheState state = info.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playerType || !currentTrack) {
                                        activity.audioCacheService.setState(cacheFileName, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track on this playlist gets STREAMING, PLAYING
                            // or PAUSED from the live service state, even if it had no cache
                            // record.
                            if (playerType && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(cacheFileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(cacheFileName, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(cacheFileName, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }

                            }

                        }
                    }

                } else {
                    // Without the audio service only the cached-flag checks run, and playback
                    // states are left alone.
                    for (i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            cacheFileName = audioItem.uri;
                            if (activity.audioCacheService.isTracked(cacheFileName)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(cacheFileName);
                                if (info.cached) {
                                    if (!(saveCachedTracks && activity.cachedFileExists(info.fileName))) {
                                        activity.audioCacheService.setCachedFlag(cacheFileName, false);
                                        updated = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCachedTracks && activity.cachedFileExists(info.fileName)) {
                                        activity.audioCacheService.setCachedFlag(cacheFileName, true);
                                    } else {
                                        activity.audioCacheService.setState(cacheFileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for the untyped AsyncTask; onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // A cancelled task leaves the rows alone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
