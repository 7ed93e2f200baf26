/*
 * Shows a radio playlist, drives playback through a bound AudioService, and lets a track be
 * shared, inspected, or set as a ringtone, notification or alarm sound. The playlist comes from
 * resource arrays in onCreate or, when those need expanding, from Radio251126_PlaylistManager,
 * whose local broadcasts PlaylistManagerReceiver turns into the playlist field, the adapter and
 * the service's copy. onStart binds the player and cache services and registers three receivers,
 * and onStop saves, unbinds and unregisters. AudioServiceReceiver updates the controls only while
 * the service holds this playlist. Track details use progress dialog 3, whose preparation starts a
 * lookup, and then info dialog 2.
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
 * Acts as its own listener for the control buttons (onClick), for row taps (onItemClick) and for
 * row context menus (onCreateTrackMenu), so every user action ends up in methods that share the
 * playlist and audioService fields.
 */
public class Radio251126 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last header colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and shown again in onCreate,
     * and the stop and now-playing handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Filled by playerConnection from the binder and cleared only in onDestroy, so it can still be
     * set after onStop has unbound; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Bound alongside the player service and null until cacheConnection runs; the cache menu
     * actions start AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers go through this local manager, so the service and playlist broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog; onSaveInstanceState reads the
     * description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. Each new lookup resets it to 0,
     * onSaveInstanceState stores it while the dialog is showing, and onPrepareDialog scrolls back
     * to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, filled by fillTrackInfo or by the tag callback in onPrepareDialog.
     * All six strings are saved and restored so a recreated dialog shows the same content, and an
     * empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, so after recreation the rebuilt dialog restarts the lookup for it; finishing or
     * cancelling the lookup sets it back to null.
     */
    AudioItem gettingTrackItem;
    /**
     * Lookup in progress, if any; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address whose status page could not be read; hasNewBadHtml makes later lookups for it skip
     * the fetch. Being volatile, a write from any thread is visible to the next read on the main
     * thread. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded into a saved playlist; the playlist then
     * comes from manager broadcasts, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 start once both playlist and service are ready, if the service is idle.
     * onCreate sets it false, and the bind callback and setupAdapter clear it after acting.
     */
    private boolean refreshPending;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the inflated menu; null while no menu has been built or when
     * refreshNeeded had it removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the refresh item existed. onCreateOptionsMenu starts the
     * animation when it finds this set, and it is saved so the spinner comes back after
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; onCreate sets it from
     * playlistExpandable or from the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be on screen; it gates filling the dialog in
     * onPrepareDialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. The service may be playing a different one, which
     * isPlaylistPlaying detects, so actions that move the service check it before touching
     * audioService.
     */
    private Playlist playlist;
    private CacheHandle cacheHelper;
    /**
     * Control views are looked up on first use and cached here; onStop drops seekBar and
     * trackTitleView, and playTrack drops trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet known; onCreate fills it from StationInfo.getStationId, and the share
     * actions pass it to StationInfo.getStationName for the fallback text.
     */
    int themeColor = -1;
    /**
     * A sound request waiting on the storage permission or the write-settings screen: the media
     * type (1, 2 or 3) and the track index. -1 means none, and each path that completes or
     * abandons the request resets both.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyToolbarTheme replaces both values before they are
     * used.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Select which entries onCreateTrackMenu adds and which onContextItemSelected acts on; both
     * check the same flag, and the initial values leave only sharing on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the options menu keeps the share action, which is then shown as an icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Next visibility for the blinking time: true makes the next tick show it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by the bind callback or by setupAdapter, whichever runs with both playlist and service
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. Binding is asynchronous, so onServiceConnected finishes the
     * setup that onCreate could not: it reconciles playlists, restores the paused blink and runs
     * any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceReference; the result is checked for null
            // before each later use.
            Radio251126.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio251126.this.serviceBound = true;
            Radio251126.isRadio();
            // With the service known, the title, time and buttons can now reflect its state.
            Radio251126.this.refreshPlaybackUi();
            if (Radio251126.this.audioService != null && Radio251126.this.isPlaylistPlaying()
                    && Radio251126.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio251126.this.startBlinking();
            }
            // Reconciles this screen's playlist with whatever the service already holds before
            // anything is played.
            if (Radio251126.this.playlist != null && Radio251126.this.audioService != null) {
                Playlist servicePlaylist = Radio251126.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays this playlist, so the screen adopts the service's
                    // object instead of its own; both then share one current index and state, and
                    // the adapter is pointed at it.
                    if (Radio251126.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio251126.this.playlist = servicePlaylist;
                        Radio251126.this.audioService.playerType = 3;
                        Radio251126.this.audioService.setAutoPlay(Radio251126.isCachingEnabled());
                        Radio251126.isCachingEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) Radio251126.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no tracks takes this screen's playlist so the controls work
                    // at once.
                    Radio251126.this.audioService.setPlaylist(Radio251126.this.playlist);
                    Radio251126.this.audioService.playerType = 3;
                    Radio251126.this.audioService.setAutoPlay(Radio251126.isCachingEnabled());
                }
                Radio251126.isCachingEnabled();
                // An explicit track from the intent beats refreshPending, and both are cleared so
                // neither fires again from setupAdapter.
                if (Radio251126.this.autoPlayTrack >= 0) {
                    Radio251126.this.playTrack(Radio251126.this.autoPlayTrack);
                    Radio251126.this.autoPlayTrack = -1;
                    Radio251126.this.refreshPending = false;
                    return;
                }
                if (Radio251126.this.refreshPending) {
                    Radio251126.this.playTrack(0);
                    Radio251126.this.refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            Radio251126.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, bound together with the player in onStart and unbound with
     * it in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio251126.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio251126.this.cacheBound = true;
            // Makes audio_cache.dat the service's current file and merges Radio251126_cache.dat
            // into it, so entries recorded by this screen are known to the common cache record.
            Radio251126.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio251126.this.cacheService.mergeCacheFile("Radio251126_cache.dat");
            Radio251126.isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the cache service gone and clears cacheHelper with it.
            Radio251126.this.cacheBound = false;
            Radio251126.this.cacheHelper = null;
            Radio251126.isCachingEnabled();
        }
    };
    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio251126.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // INVISIBLE keeps the time's space in the layout, so the controls do not shift
                // while it blinks.
                if (Radio251126.this.blinkVisible) {
                    view = Radio251126.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio251126.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                // Flipping after each tick alternates hidden and shown, so the time flashes at
                // whatever rate BlinkTimer ticks.
                Radio251126.this.blinkVisible = !Radio251126.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the elapsed time once a second while the service plays. It reposts itself only while
     * isPlaying is true, so a pause or stop ends the loop; refreshPlaybackUi starts it again and
     * onStop removes it from the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio251126.this.audioService != null) {
                if (Radio251126.this.seekBar != null) {
                    int position = Radio251126.this.audioService.getPosition();
                    // getPosition gives -1 when there is no position; the bar still receives -1,
                    // which a SeekBar clamps to 0, and the time reads 0:00.
                    if (position != -1) {
                        Radio251126.this.seekBar.setProgress(position);
                        Radio251126.this.setTimeText(Radio251126.formatTime(position));
                    } else {
                        Radio251126.this.seekBar.setProgress(position);
                        Radio251126.this.setTimeText("0:00");
                    }
                    // Reposts one second later, on the seek bar, only while the service is
                    // playing.
                    if (Radio251126.this.audioService.isPlaying()) {
                        Radio251126.this.seekBar.postDelayed(Radio251126.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the same loop runs on the time view alone.
                Radio251126.isRadio();
                int position = Radio251126.this.audioService.getPosition();
                if (position != -1) {
                    Radio251126.this.setTimeText(Radio251126.formatTime(position));
                } else {
                    Radio251126.this.setTimeText("0:00");
                }
                if (Radio251126.this.audioService.isPlaying()) {
                    Radio251126.this.timeCurrentView.postDelayed(Radio251126.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "title (details)" from whichever of artist, album and year are
     * present, joined by ", ". For example, title "Song" with no artist, album "Hits" and year
     * "1999" gives "Song (Hits, 1999)", and a title with no details stays bare. Named items get
     * their uri after a space. With no title the uri alone is used, and with neither the text
     * stays empty instead of going through R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; a bare title stays
                // as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist, album and year follow it after ", ": artist "Band" and year
                    // "2001" with no album give "Song (Band, 2001)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        // Album first, then ", " and the year when there is one.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the uri follows the title after a space, so a remote "Song"
                // gives "Song " plus its uri; other items keep the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Untitled items fall back to the uri, and an item with neither leaves the text
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is passed as the format argument of R.string.listening_to; the share
        // handlers treat the empty result as a cue to use the station name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * mediaType 1, 2 and 3 choose ringtone, notification and alarm. setAsSound takes the
     * RingtoneManager types (see getSoundTypeName), so 3 is mapped to TYPE_ALARM.
     */
    private void applySoundWithPermission(int mediaType, int trackIndex) {
        // Recorded first so the dialog handlers, onRequestPermissionsResult and onActivityResult
        // know which sound and track to apply after the prompt.
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = trackIndex;
        // Without the storage grant the sound cannot be set yet, so the request waits for the
        // permission answer.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without blocking further prompts, so the
            // reason is shown first and the request follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining, any other button, or cancelling drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio251126.this.pendingMediaType = -1;
                                Radio251126.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the media type, which
                                // onRequestPermissionsResult switches on; pendingTrackIndex stays
                                // set for it.
                                ActivityCompat.requestPermissions(Radio251126.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio251126.this.pendingMediaType);
                                return;
                            default:
                                Radio251126.this.pendingMediaType = -1;
                                Radio251126.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio251126.this.pendingMediaType = -1;
                        Radio251126.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // First request, or further prompts blocked: ask directly, again with the media type
            // as the request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            return;
        }
        // Permission already held: map the media type to the RingtoneManager type and set it now.
        // Other media types do nothing.
        switch (mediaType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this direct path; the deferred paths leave them for the permission,
        // dialog or cancel callbacks.
        this.pendingMediaType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Radio251126_PlaylistManager to load the saved JSON playlist with the given maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which expands the resources in the latter case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.LOAD", null,
                this, Radio251126_PlaylistManager.class);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251126_playlist.json");
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a live-stream lookup with the server's statistics or ListenerStats.empty(). Pending
     * state is cleared at once, and the dialog swap is posted through handler so it runs on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3, so the next showDialog(3) builds it
                    // anew and onPrepareDialog starts a fresh lookup.
                    Radio251126.this.removeDialog(3);
                    Radio251126.this.fillTrackInfo(item, stats);
                    Radio251126.this.trackInfoScrollY = 0;
                    Radio251126.this.showingTrackInfo = true;
                    Radio251126.this.showDialog(2);
                    Radio251126.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the order on this playlist and on the service's playlist, which may be a different one,
     * then stores it under PLAYLIST_MODE, where getPlaybackOrder reads it for playlists built or
     * loaded later. A non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service through its setter, sets it on this playlist and stores it
     * under REPEAT_MODE, which getDefaultRepeatMode reads when a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fills the track info fields from the item and, for streams, the server's listener statistics.
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // Compared by reference with ListenerStats.empty(), the value passed when the fetch is
        // skipped.
        if (stats != null && stats != ListenerStats.empty()) {
            String property = System.getProperty("line.separator");
            // The current song goes under the item's title after a blank line, so an item "Station
            // A" playing "Tune" reads "Station A", an empty line, then "Tune".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + property + property + stats.getSongTitle() : item.title;
            // One line each for status, current and unique listeners, peak, maximum and bitrate,
            // joined by the platform line separator; a non-zero status reads as online.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // These stay empty on this path, so onPrepareDialog hides the artist, album and year
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument;
     * cancelListener handles a dismissal without a button press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing with the service on
     * this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service holds this playlist; otherwise
        // play shows.
        int showPause;
        if (playing && isPlaylistPlaying()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause != 0) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isPodcast() {
        return false;
    }

    /**
     * Resolves the stored name to a path through the cache service and checks that file exists;
     * false without a bound cache service or with an empty name.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    // True unless the stream's status page already failed for this address.
    private boolean hasNewBadHtml(String uri) {
        // A null uri counts as already failed, so no fetch is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Writing system sound settings needs the user's consent on Android M and later. After the
     * explanation, OK opens the system screen for this package with request code 50, which
     * onActivityResult checks before resuming the request; any other outcome drops it.
     */
    private void requestWriteSettings(int mediaType, int trackIndex) {
        this.pendingMediaType = mediaType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio251126.this.pendingMediaType = -1;
                        Radio251126.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
                            Radio251126.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Radio251126.this.pendingMediaType = -1;
                        Radio251126.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio251126.this.pendingMediaType = -1;
                Radio251126.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's current track when a freshly loaded copy of its playlist replaces it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches this screen's, the new copy keeps its own
                // current index and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on another screen's playlist, so it is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item being
                    // played; otherwise that item is looked up in the new list, first as an item,
                    // then by uri. For example, if the service is at index 4 but plays an item now
                    // at index 2, the new current index becomes 2; if it is not found the new
                    // playlist keeps its own index.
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
                // Copies the play state so the saved playlist and the UI agree with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, matched this screen's or held the same
            // list, and in each case it takes the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the text on screen rather than
            // queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isRadio() {
        return true;
    }

    /**
     * A colour of -1 means none was given: the primary colour then comes from the toolbar theme
     * attribute, and if the theme has none primaryColor keeps its previous value. The accent is
     * derived from the theme and the primary, falling back to the primary, and the controls are
     * tinted with the primary.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }
        // SRC_IN replaces each icon's colours with the tint while keeping its shape.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; the first
     * failure shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type, and its outcome comes back as a broadcast
     * registered in onStart.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a toast naming the chosen sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone radio; notification and alarm sounds are allowed
                    // without one.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Makes trackIndex current on this playlist, then, when the adapter has an item there and a
     * service exists, hands the playlist to the service and starts its play action with the index.
     * Nothing reaches the service if either is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The intent targets the service's own class with its play action, and TRACK_INDEX
            // tells it which track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi set the title again, since it fills
            // the title only when this field is null.
            trackTitleView = null;
            // audioService outlives the binding, because onStop clears serviceBound but not
            // audioService. In that case the same intent is used to bind again, and the connection
            // callback refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Records the text in statusText even when no title view exists yet, so it can be saved and
     * shown later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns false, so the bind callback turns the service's auto-play off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * A saved REPEAT_MODE wins, then the current playlist's mode, then OFF. A saved string that
     * names no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        SharedPreferences preferences = getPrefs();
        String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode)
                : playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM name the ringtone, notification sound and
     * alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands a fresh playlist descriptor built from the resource path to the manager through
     * setCurrentPlaylist, then starts the EXPAND action with the resource arrays and the JSON
     * filename. The result arrives as a PLAYLIST_EXPANDED broadcast, and that handler or an
     * ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251126_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251126/radio_playlist_901450_650169_251126";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaybackOrder();
        // Repeat starts OFF here, but PlaylistManagerReceiver replaces it with
        // getDefaultRepeatMode once the expanded list comes back.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio251126_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio251126_track_files);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio251126_track_titles);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio251126_track_descriptions);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio251126_track_types);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251126_playlist.json");
        // Asks for the expanded result to be written to the same JSON file that loadPlaylist
        // names.
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on the first call and only swaps its playlist later, restores the scroll
     * position stored by savePlaybackState, then runs any pending autoplay. Without a RecyclerView
     * it does nothing.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio251126));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, where savePlaybackState keeps listIndex; 0
        // when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay waits until both playlist and service exist; the bind callback covers the other
        // order of arrival.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on another
                // playlist. A paused track of this playlist is left for the user to resume.
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is not retried later.
                autoPlayTrack = -1;
            } else {
                // With nothing pending, refreshPending is left unchanged.
                if (!refreshPending) {
                    return;
                }
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the order from the saved PLAYLIST_MODE, then the current playlist, then the
     * service, then SEQUENTIAL. A saved name with no matching constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaybackOrder() {
        SharedPreferences preferences = getPrefs();
        String savedOrder = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaylistOrder order = savedOrder != null ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, the playlist's state and its current index. onPause
     * calls it, and the refresh action calls it before expanding so setupAdapter can scroll back
     * to the same row. Nothing is stored without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as when a row is taller
            // than the list, and 0 is stored then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            // getPreferences is private to this activity and separate from the file that getPrefs
            // uses.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist calls this one, whatever its
     * playback state; callers check the state themselves.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the time again after stopping, since the timer may have left it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M the setting needs no runtime consent, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A Wi-Fi-only tablet reports PHONE_TYPE_NONE. A missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu built, expands the refresh item's action view at once; otherwise records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Zeroes the seek bar, finding it first if needed, and resets the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears refreshSpinning, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Does nothing unless the service holds this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is set from the service only when no title view is cached, which
                // playTrack arranges by dropping it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing any queued update first keeps repeated calls from running two loops
                    // at once.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // An inactive service shows 0:00 but keeps the title.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels to the manager through the static setCurrentPlaylist rather than the
     * intent, which only names the JSON file; the manager answers with PLAYLIST_SAVED or an ERROR
     * status.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251126.PlaylistManager.action.SAVE", null,
                this, Radio251126_PlaylistManager.class);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251126_playlist.json");
        Radio251126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected decodes: 6 shows info, 1 to 3 set a sound type, 4 shares. Nothing is
     * added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only for a real item; a null item gets the generic
                // header.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251126_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether this activity's parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The setting is checked directly instead of resultCode. A pending request goes back
            // through applySoundWithPermission, which may still ask for storage access.
            if (canWriteSettings()) {
                if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingMediaType, pendingTrackIndex);
                }
            } else {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts its play action; pause and stop send the
     * matching actions; previous and next move the service or only this playlist's index; the two
     * indicators toggle shuffle and cycle repeat. Play, pause and stop do nothing without a
     * service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index, or 0 without a playlist.
                    intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // The same player type 3 that is set on the service's playerType field.
                    intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // The service moves only when it holds this playlist.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Otherwise only this playlist's index moves and the list redraws; nothing
                    // starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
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
                    return;
                }
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the resolved order, with a
                // toast naming the new state.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaybackOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step; OFF is assumed without a playlist.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Handles entries from onCreateTrackMenu and cache or playback entries with group ids 11 to
     * 19, all carrying the track index as item id. Unknown groups in the inner switch go to super,
     * and the other paths return true whether or not they acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track and goes to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // The label lets the inner cases leave the whole switch; after it the method
                // returns true.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            // Write-settings consent is checked first, and
                            // applySoundWithPermission then checks storage access.
                            if (canWriteSettings()) {
                                applySoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        // A disabled entry falls through to returning true.
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                applySoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildListeningText(audioItem);
                                    // An empty text, for an item with neither title nor uri, is
                                    // replaced by the station name in R.string.listening_to.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            StationInfo.getStationName(this, themeColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    default:
                        {
                            Intent cacheIntent;
                            switch (groupId) {
                                // Downloads the track with autoplay: a play intent for this index,
                                // playlist id and title is wrapped in a PendingIntent and handed
                                // to the download request.
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            // Two PendingIntents match when their request codes
                                            // are equal and their intents are equal apart from
                                            // extras, and with flags 0 the existing one comes back
                                            // with its old extras. Fresh codes from
                                            // NotificationIds.next keep an earlier choice's
                                            // TRACK_INDEX from being reused.
                                            int requestCode = NotificationIds.next();
                                            Playlist current = this.playlist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                                            if (current != null) {
                                                playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID",
                                                        current.id);
                                            }
                                            playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio251126_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", title);
                                            }
                                            // A PendingIntent that loads the JSON playlist travels
                                            // with the play intent in PLAYLIST_LOAD_INTENT.
                                            Intent loadIntent = Radio251126_PlaylistManager.createLoadIntent(this,
                                                    "Radio251126_playlist.json");
                                            playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service is called directly; without
                                                // one AudioCacheService is started with the same
                                                // request as DOWNLOAD extras.
                                                if (cacheService != null) {
                                                    cacheService.download(audioItem.uri, false, true, service);
                                                    // break leaves only the inner switch, so the
                                                    // analytics calls run and true is returned.
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Download only, with AUTOPLAY false.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.downloadFile(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI",
                                                    audioItem.uri);
                                            cacheIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Cancelling needs a bound cache service; without one nothing
                                // happens.
                                case 13:
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            cacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Both groups play the chosen track.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause and stop act only when the chosen row is the service's
                                // current track on this playlist.
                                case 16:
                                    if (audioService != null && this.playlist != null
                                            && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Rewinds a track's stored progress to 0, stopping playback
                                    // first when it is the one playing. changed records whether
                                    // anything was done, and only then does the list redraw.
                                    if (audioService != null && this.playlist != null) {
                                        if ((this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            audioService.stopPlayback();
                                            if (cacheService != null) {
                                                cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (cacheService != null) {
                                                cacheService.deleteCached(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Unknown groups go to the superclass.
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6 remembers the item and shows progress dialog 3; onPrepareDialog starts
                // the lookup from gettingTrackItem.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the track info and refresh
     * state, then obtains the playlist: built from resources, loaded by the manager, or awaited
     * from a load already running. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio251126_activity_title);
        // The stub is filled with R.layout.radio_controls; if inflation yields nothing it is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // Tells the RecyclerView that adapter changes do not alter its own size, which lets it
        // skip relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationInfo.getStationId(this);
        }
        boolean gettingInfo;
        // State written by onSaveInstanceState; the keys must match there.
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                // A lookup still pending counts like a shown dialog when choosing the playlist's
                // maximum age below.
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is applied at once so the controls show it before the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored here, but playlistExpandable is recomputed below unless the manager is
            // already busy.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Consumed later by the bind callback or setupAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started.
        if (!Radio251126_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251126_track_types,
                    R.array.Radio251126_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A maximum age of 86400000 ms, one day, normally; 0 when info was showing or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio251126/radio_playlist_901450_650169_251126";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Radio251126_track_files,
                        R.array.Radio251126_track_titles,
                        R.array.Radio251126_track_descriptions,
                        R.array.Radio251126_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.order = getPlaybackOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                setupAdapter();
            }
        } else {
            // A fresh start has no saved flags, so they are computed here; after recreation the
            // restored values stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio251126_track_types,
                        R.array.Radio251126_track_files);
            }
            // Shows the spinner if the running job is an expansion; startRefreshAnimation defers
            // it until the menu exists.
            if (Radio251126_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys set the media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 the lookup progress. Each is created once
     * per id until removeDialog, and the framework rebuilds shown ones after recreation and calls
     * onPrepareDialog on them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog's content and
                        // scroll are no longer saved.
                        Radio251126.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio251126.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    // Indeterminate, since the lookup reports no progress.
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling stops the lookup and removes the dialog, so a later
                            // showDialog(3) starts fresh; with no task running the dialog just
                            // closes.
                            if (Radio251126.this.trackInfoTask != null) {
                                Radio251126.this.trackInfoTask.cancel(true);
                                Radio251126.this.trackInfoTask = null;
                                Radio251126.this.gettingTrackItem = null;
                                Radio251126.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * share appears as an action icon; refresh stays only when refreshNeeded is set, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Without refresh the field is nulled, so startRefreshAnimation records requests
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the reference to the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; others, including the shuffle entries, which leave handled
     * at 0 after acting, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // State is saved before expanding so setupAdapter can scroll back to the same row when
            // the expanded playlist arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            // Share text comes from the service when it is active, else from this playlist's
            // current item, else from the station name.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The R.string.no_track placeholder is not shared as a title.
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        // A remote item adds its uri after the text, so a now-playing "Tune" gives
                        // the listening text, a space, then the uri.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Uses buildListeningText, which yields "" when the item has neither title
                        // nor uri.
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            StationInfo.getStationName(this, themeColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 fills each section from the saved fields; for dialog 3 starts the lookup that
     * ends by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only while showingTrackInfo is set; otherwise the dialog keeps its previous content.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Empty or null titles show R.string.track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text show together when its value is non-empty
                // and are all GONE otherwise, so an empty section leaves no gap.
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
                        // Scrolling is posted so it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio251126.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns here, as the other sections are already set.
                        return;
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
                return;
            }
        } else if (id == 3) {
            // A null item, for example after the lookup finished or was cancelled, only removes
            // the progress dialog.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams get the server's listener statistics unless this address has
                // already failed. A failed lookup is recorded in lastBadHtml, so later requests skip
                // the fetch and show the item alone.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        // The stream's status page is fetched by FileCallbacks, and
                        // Radio251126_TrackInfoDownloadListener receives the result.
                        FileCallbacks shoutcastTask = new FileCallbacks(new Radio251126_TrackInfoDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    // A known-bad address skips the fetch and shows the item with empty
                    // statistics.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.gettingTrackItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result becomes an empty TrackInfo, so the title falls back to the
                        // item's own.
                        final TrackInfo tags = info != null ? info : new TrackInfo();
                        // Clears the pending state at once; the dialog swap is posted through
                        // handler so it runs on the main thread.
                        Radio251126.this.trackInfoTask = null;
                        Radio251126.this.gettingTrackItem = null;
                        if (Radio251126.this.handler != null) {
                            Radio251126.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio251126.this.removeDialog(3);
                                    Radio251126.this.trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                    Radio251126.this.trackInfoAlbum = tags.album;
                                    Radio251126.this.trackInfoArtist = tags.artist;
                                    Radio251126.this.trackInfoYear = tags.year;
                                    Radio251126.this.trackInfoShoutcast = "";
                                    Radio251126.this.trackInfoDescription = item.description;
                                    Radio251126.this.trackInfoScrollY = 0;
                                    Radio251126.this.showingTrackInfo = true;
                                    Radio251126.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor; other items go to StreamInfoTask with
                // their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder prefixes asset names: folder "music" and uri "a.mp3"
                        // give "music/a.mp3", while a null or empty folder leaves the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        // openFd throws, for example, for a missing asset; the item is then shown
                        // with what it holds itself.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (handler != null) {
                            // Shows what the item itself knows when the asset cannot be opened.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio251126.this.removeDialog(3);
                                    Radio251126.this.fillTrackInfo(item, null);
                                    Radio251126.this.trackInfoScrollY = 0;
                                    Radio251126.this.showingTrackInfo = true;
                                    Radio251126.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio251126.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to the storage request made by applySoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the media type from applySoundWithPermission. An empty
                // grantResults array means the request was interrupted.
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
                    // Media type 3 maps to the alarm type.
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not.
        pendingMediaType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Back from the background with an expandable playlist, the manager's status decides the step:
     * EXPANDED expands again, SAVED reloads with a day's maximum age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251126_PlaylistManager.readStatus(this);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state under the keys onCreate reads. The scroll offset is stored only
     * while the dialog is shown, and onCreate reads 0 without it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is saved, so a null item means none to restart.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once, guarded by the player flags, registers the three receivers if not
     * yet registered, and ends by refreshing the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard and unbound with the player in
            // onStop, so the two stay paired.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A null field means unregistered, so repeated onStart calls do not register twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
            filter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // With audioService kept from an earlier binding this updates right away; otherwise it
        // does nothing until the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * background work, unbinds, unregisters and halts the time updates, so no broadcasts reach the
     * hidden screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio251126_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the progress loop posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        // Views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A header of -1 keeps the control background; the text colour always retints the controls,
     * with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Turns playlist manager broadcasts into the screen's playlist: a load or expansion installs
     * the new list, a failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int servicePlaysThis = 0;
            // servicePlaysThis is decided against the old playlist before it is replaced: true
            // when the service has none or the same one.
            if (loaded) {
                if (Radio251126.this.audioService != null
                        && (Radio251126.this.audioService.getPlaylist() == null
                        || Radio251126.this.audioService.getPlaylist().isSamePlaylist(Radio251126.this.playlist))) {
                    servicePlaysThis = 1;
                }
                // The saved repeat mode and order are read before replacement, so their fallbacks
                // still see the old playlist's values.
                Playlist.RepeatMode repeatMode = Radio251126.this.getDefaultRepeatMode();
                Playlist.PlaylistOrder order = Radio251126.this.getPlaybackOrder();
                Playlist loadedPlaylist = Radio251126_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio251126.this.playlist = loadedPlaylist;
                    Radio251126.this.playlist.repeatMode = repeatMode;
                    Radio251126.this.playlist.order = order;
                    // Keeps the service's current track when it was playing a copy of this list.
                    Radio251126.this.syncServicePlaylist(Radio251126.this.playlist);
                    Radio251126.this.setupAdapter();
                    // The loaded list is saved straight back to the JSON file.
                    Radio251126.this.savePlaylist();
                    if (servicePlaysThis != 0) {
                        Radio251126.this.audioService.setPlaylist(Radio251126.this.playlist);
                        Radio251126.this.audioService.playerType = 3;
                    }
                    Radio251126.isPodcast();
                    Radio251126.isRadio();
                    Radio251126.this.refreshPlaybackUi();
                    if (Radio251126.this.audioService != null && Radio251126.this.isPlaylistPlaying()
                            && Radio251126.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio251126.this.startBlinking();
                    }
                    Radio251126.isCachingEnabled();
                }
                return;
            }
            // No saved playlist, so it is built by expanding the resources.
            if ("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio251126.this.expandPlaylist();
                return;
            }
            // Same steps as a load, without saving back, and the refresh spinner stops.
            if ("com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Radio251126.this.audioService != null
                        && (Radio251126.this.audioService.getPlaylist() == null
                        || Radio251126.this.audioService.getPlaylist().isSamePlaylist(Radio251126.this.playlist))) {
                    servicePlaysThis = 1;
                }
                Playlist.RepeatMode repeatMode = Radio251126.this.getDefaultRepeatMode();
                Playlist.PlaylistOrder order = Radio251126.this.getPlaybackOrder();
                Playlist expandedPlaylist = Radio251126_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio251126.this.playlist = expandedPlaylist;
                    Radio251126.this.playlist.repeatMode = repeatMode;
                    Radio251126.this.playlist.order = order;
                    Radio251126.this.syncServicePlaylist(Radio251126.this.playlist);
                    Radio251126.this.setupAdapter();
                    if (servicePlaysThis != 0) {
                        Radio251126.this.audioService.setPlaylist(Radio251126.this.playlist);
                        Radio251126.this.audioService.playerType = 3;
                    }
                    Radio251126.isCachingEnabled();
                }
                Radio251126.this.stopRefreshAnimation();
                return;
            }
            // Only an ERROR broadcast with a STATUS extra reaches the switch, and only
            // ERROR_EXPANDING acts, stopping the spinner. valueOf throws on a status name that
            // matches no constant.
            if (!"com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.caldelor.freemusic2019.Radio251126.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio251126.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio251126.isCachingEnabled();
        }
    }

    /**
     * Keeps the controls in step with the service. Every broadcast is dropped unless the service
     * holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio251126.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
                intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if (Radio251126.this.audioService != null) {
                            Radio251126.this.setTrackTitle(Radio251126.this.audioService.getNowPlayingText());
                        }
                        Radio251126.this.updatePlayPauseButtons(true);
                        Radio251126.this.stopBlinking();
                        if (Radio251126.this.seekBar != null) {
                            Radio251126.this.seekBar.setProgress(0);
                        }
                        Radio251126.this.setTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows R.string.no_track.
                    case Stopped:
                        Radio251126.this.resetProgress();
                        Radio251126.this.updatePlayPauseButtons(false);
                        Radio251126.this.stopBlinking();
                        if (Radio251126.this.statusText != null
                                && !Radio251126.this.statusText.equals(Radio251126.this.getString(R.string.no_track))) {
                            Radio251126.this.setTrackTitle("");
                        }
                        break;
                    // Playing restarts the once-a-second updates through refreshPlaybackUi.
                    case Playing:
                        {
                            Radio251126.isPodcast();
                            Radio251126.isRadio();
                            Radio251126.this.refreshPlaybackUi();
                            Radio251126.this.updatePlayPauseButtons(true);
                            Radio251126.this.stopBlinking();
                            break;
                        }
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        Radio251126.this.updatePlayPauseButtons(false);
                        Radio251126.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = Radio251126.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Sets the time from SEEK_POSITION, 0 when absent, and the bar too when there is one.
            if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio251126.this.seekBar != null) {
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    Radio251126.this.seekBar.setProgress(position);
                    Radio251126.this.setTimeText(Radio251126.formatTime(position));
                    return;
                }
                Radio251126.isRadio();
                int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                Radio251126.this.setTimeText(Radio251126.formatTime(position));
                return;
            }
            // An empty or missing text shows R.string.no_track. While stopped, any other text is
            // blanked unless the title already shows no_track: after a stop with title "Tune", a
            // new text "Tune 2" becomes "".
            if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio251126.showsNowPlayingText();
                String stringExtra = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio251126.this.audioService != null
                            && Radio251126.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio251126.this.statusText != null
                            && !Radio251126.this.statusText.equals(Radio251126.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio251126.this.getString(R.string.no_track);
                }
                Radio251126.this.setTrackTitle(stringExtra);
                return;
            }
            // An ERROR broadcast shows its message as the title; TRACK_CHANGED and unknown actions
            // do nothing.
            if (!"com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)
                    && "com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio251126.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache service's record of each track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * doInBackground dereferences it.
         */
        Radio251126 activity;

        /**
         * Runs off the main thread. With the player service known it also updates playing,
         * streaming and paused states and starts queued downloads; without it only the cached
         * flags are reconciled. The loop stops early when the task is cancelled, and the result
         * says whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against and sameAs is false, so no row is marked current.
                    AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone, or with caching off,
                                // loses the flag; a deleted file thus clears cached, sets changed,
                                // and the list redraws.
                                if (cacheItem.cached) {
                                    if ((cacheEnabled && activity.hasCachedFile(cacheItem.fileName) ? 1 : 0) == 0) {
                                        activity.cacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with its file present becomes cached;
                                    // without the file it returns to NONE.
                                    if ((cacheEnabled && activity.hasCachedFile(cacheItem.fileName) ? 1 : 0) != 0) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // skipping live streams and items that are not downloadable.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAs || !sameTrack)) {
                                    // PLAYING or STREAMING marks left on rows other than the
                                    // service's current track are reset to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped player leaves it
                            // unchanged.
                            if (sameAs && sameTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flag and finished downloads are
                    // reconciled, by the same rules as above.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if ((cacheEnabled && activity.hasCachedFile(cacheItem.fileName) ? 1 : 0) != 0) {
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if ((cacheEnabled && activity.hasCachedFile(cacheItem.fileName) ? 1 : 0) != 0) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {}

        /**
         * Redraws the list only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
