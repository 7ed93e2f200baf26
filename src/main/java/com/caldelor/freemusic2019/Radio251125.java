/*
 * Runs a radio-station screen: it shows a playlist in a RecyclerView with play, pause and stop
 * controls, and drives playback through a bound AudioService and track caching through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or obtained from
 * Radio251125_PlaylistManager, which loads, expands and saves a JSON copy and answers with local
 * broadcasts. onStart binds both services and registers three local receivers, and onStop undoes
 * all of it and saves the list. Context-menu groups choose per-track actions, and setting a
 * ringtone, notification or alarm sound first passes through a write-settings and storage
 * permission chain.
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
 * The activity is its own click listener for the control buttons and its own adapter item-click
 * and track-menu listener, so onClick, onItemClick and onCreateTrackMenu all act on the same
 * playlist field.
 */
public class Radio251125 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener,
        AudioListAdapter.OnTrackMenuListener {

    /**
     * The value -1 means the station has not been looked up yet. onCreate fills it once from
     * StationInfo. The share paths pass it to StationInfo.getStationName to build the fallback
     * message when a track gives no description.
     */
    int stationNameId = -1;

    private static boolean enabled = true;

    /**
     * The list the adapter shows. It is replaced as a whole, never merged, when the service's
     * list, a loaded list or an expanded list takes over, so identity checks use isSamePlaylist
     * rather than reference equality.
     */
    private Playlist playlist;
    /**
     * Overwritten in every onStart with PodcastPreferences.getPlayerType, so the STREAM value here
     * holds only until the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Starting tint for the controls. applyToolbarColors replaces it with the toolbar theme's
     * primary color or with the accent passed to onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Derived in applyToolbarColors from the toolbar theme's accent color, with accentColor as the
     * fallback passed to ThemeUtils.getAccentColor.
     */
    private int toolbarAccentColor = -536870913;

    private AudioService audioService;
    private ServiceConnection audioConnection = getAudioConnection();
    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it keeps onStart from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set by the connection callback and cleared on disconnect or in onStop. playTrackAt reads it
     * to choose between binding the service and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = getCacheConnection();
    private boolean cacheBound;
    private CacheHandle cacheHandle;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate which entries onCreateTrackMenu adds and which actions
     * onContextItemSelected carries out. With the values set here the track menu offers track info
     * and share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned as an
     * action, or removed from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Each time the BlinkTimer runs its runnable, the elapsed-time view flips between visible and
     * invisible. It is started when playback of this playlist is paused, and stopped on Preparing,
     * Playing, Stopped and in onStop, where the view is forced back to visible.
     */
    private BlinkTimer blinker = getBlinker();
    /**
     * The visibility that the next blink step applies. It is flipped after every step, so
     * consecutive steps alternate.
     */
    private boolean timeVisible = false;

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Created together with the activity on the main thread, so runnables posted to it from task
     * callbacks such as showTrackInfo and the asset error path run on the UI thread.
     */
    private final Handler handler = new Handler();

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cancelled and dropped in onStop. onPostExecute checks isCancelled, so a cancelled run leaves
     * the adapter alone.
     */
    private CacheSyncTask cacheTask;

    /**
     * refreshMenuItem is non-null only while the options menu holds the refresh item.
     * refreshPending records a spinner request made before the menu existed, which
     * onCreateOptionsMenu replays. refreshNeeded decides whether the refresh item stays in the
     * menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * Taken from the default display in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The track info state survives recreation through the saved bundle. trackInfoItem is non-null
     * while a fetch runs, showingTrackInfo marks the info dialog as open, and the trackInfo
     * strings are exactly what onPrepareDialog writes into the dialog.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * isNotLastBad compares a live-stream URI against this value and skips the network fetch when
     * they are equal. It is saved and restored with the bundle. Being volatile, a write from any
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The last title passed to setTrackTitle. It is saved in the bundle and written back into the
     * title view on recreation.
     */
    private String statusText;
    /**
     * Created lazily by showToast and reused afterwards, so each new message replaces the text of
     * the same Toast object.
     */
    private Toast toast = null;

    private boolean playAtStart;
    /**
     * Comes from the launching intent's AutoPlayTrack extra, and -1 means no request. The request
     * is used once, by the service connection callback or by refreshPlaylistView, whichever runs
     * first with a service and a list, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the playlist comes from the manager service rather than being built directly from
     * resource arrays. It decides about saving in onStop, reloading in onRestart and keeping the
     * refresh item.
     */
    private boolean playlistExpandable;

    /**
     * These two fields record which sound type (1 ringtone, 2 notification, 3 alarm) and which
     * track a permission round trip belongs to, and -1 in both means nothing is pending. They
     * survive the visit to the system settings screen and onActivityResult, but are not put in the
     * bundle.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // -----------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    // ----------------------------------------------------------------------------------------

    private ServiceConnection getAudioConnection() {
        // Created in a field initializer, so the same connection object reaches every bindService
        // and unbindService call for the audio service, which unbinding requires.
        return new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName instance, IBinder binder) {
                // The binder is cast to ServiceBinder and its service reference is read. The
                // checks that follow allow audioService to be null at this point.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // The first refresh shows the service's title, position and button state as soon
                // as the connection exists.
                updatePlaybackUi();
                if (audioService != null) {
                    // If the service is already paused on this playlist when the activity
                    // reconnects, the time display starts blinking to show the paused state, just
                    // as a Paused broadcast would.
                    if (isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // When the service holds a non-empty list that is the same playlist, the activity
                // adopts the service's list object, so rows show the service's current index and
                // state. When the service's list is null or empty, it receives the activity's
                // list. A non-empty service list of another playlist is left untouched.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist svcList = audioService.getPlaylist();
                        if ((svcList != null) && (svcList.size() != 0)) {
                            if (playlist.isSamePlaylist(svcList)) {
                                playlist = svcList;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(svcList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        // A requested track index wins over playAtStart. Both flags are cleared so
                        // a later reconnect does not start playback again. Example: launched with
                        // AutoPlayTrack 2, the first connection plays index 2 and sets
                        // autoPlayTrack back to -1.
                        if (autoPlayTrack >= 0) {
                            playTrackAt(autoPlayTrack);
                            autoPlayTrack = -1;
                            playAtStart = false;
                            return;
                        } else if (playAtStart) {
                            playTrackAt(0);
                            playAtStart = false;
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName instance) {
                serviceBound = false;
            }
        };
    }

    /**
     * Like the audio connection, this object is created once in a field initializer, so binding
     * and unbinding in onStart and onStop use the same instance.
     */
    private ServiceConnection getCacheConnection() {
        return new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName instance, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // The cache service is first pointed at the shared cache file, and then the file
                // named after this screen is merged into it.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio251125_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName instance) {
                cacheBound = false;
                // The handle is dropped together with the connection, so nothing keeps using it
                // after the cache service has gone.
                cacheHandle = null;
            }
        };
    }

    /**
     * The runnable touches the view only if it has been looked up, so a blink step that runs
     * before the first setTimeText call does nothing.
     */
    private BlinkTimer getBlinker() {
        return new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle saveBundle) {

        super.onSaveInstanceState(saveBundle);

        // trackInfoItem is saved only while a fetch is in progress. When onCreate finds it again
        // it loads an expandable playlist with a maximum age of 0 instead of the usual one.
        if (this.trackInfoItem != null) {
            saveBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        saveBundle.putString("LastBad7Html", this.lastBadHtml);
        saveBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise no value is written, and onCreate reads the default of 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveBundle.putString("TrackInfoTitle", trackInfoTitle);
        saveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        saveBundle.putString("TrackInfoArtist", trackInfoArtist);
        saveBundle.putString("TrackInfoYear", trackInfoYear);
        saveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveBundle.putString("TrackInfoDescription", trackInfoDescription);

        // The options menu is rebuilt after recreation, so these flags carry the refresh item and
        // its spinner state across to the new onCreateOptionsMenu.
        saveBundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        saveBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveBundle.putString("StatusText", this.statusText);
    }

    /**
     * Returns false for a null URI and for a URI equal to lastBadHtml. A null lastBadHtml lets
     * every non-null URI pass. onPrepareDialog uses the result to choose between fetching
     * live-stream statistics and showing the item with empty statistics.
     */
    private boolean isNotLastBad(String uri) {
        return ((uri != null) && (!uri.equals(this.lastBadHtml)));
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedBundle) {
        super.onRestoreInstanceState(savedBundle);
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio251125_activity_title);

        // Set up the layout and configure the widgets.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and every one found sends its clicks
        // to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip resizing itself when the adapter's contents
        // change, because the view's size does not depend on its rows.
        this.recycler = (RecyclerView)findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);

        // Use a linear layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // Looked up once per instance. A value other than -1 is kept.
        if (this.stationNameId == -1) {
            this.stationNameId = StationInfo.getStationId(this);
        }

        boolean gotTrackInfo = false;
        // Track info, status text and menu flags come back from the bundle. gotTrackInfo records
        // whether a fetch was in progress at save time.
        if (savedBundle != null) {
            this.showingTrackInfo = savedBundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedBundle.getString("LastBad7Html");
            this.trackInfoItem = savedBundle.getParcelable("GettingTrackInfo");
            gotTrackInfo = (this.trackInfoItem != null) ? true : gotTrackInfo;
            this.trackInfoTitle = savedBundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedBundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedBundle.getString("TrackInfoArtist");
            this.trackInfoYear = savedBundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedBundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedBundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedBundle.getInt("TrackInfoScrollY", 0);
            this.statusText = savedBundle.getString("StatusText");
            // A restored title is written into the view immediately, before the service reconnects
            // and updatePlaybackUi can supply one.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = savedBundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedBundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedBundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starting track 0 automatically is turned off at every creation, so only an explicit
        // AutoPlayTrack extra starts playback.
        this.playAtStart = false;

        // There are three start paths. The manager may already be loading or expanding, in which
        // case the result arrives later by broadcast. A fixed playlist is built here at once from
        // resource arrays. An expandable playlist is loaded from its JSON file through the
        // manager.
        if (Radio251125_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation playlistExpandable and refreshNeeded came from the bundle, so they
            // are computed again only on a fresh start.
            if (savedBundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251125_track_types, R.array.Radio251125_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a load in progress does not.
            if (Radio251125_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251125_track_types, R.array.Radio251125_track_files);
            // A non-expandable list is built right here from the four track arrays, with the
            // stored or default play order and repeat turned off, and is shown at once without the
            // manager service.
            if (!this.playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio251125/radio_playlist_901450_650169_251125";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                            R.array.Radio251125_track_files,
                            R.array.Radio251125_track_titles, R.array.Radio251125_track_descriptions,
                                                        R.array.Radio251125_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();

                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            } else {
                this.refreshNeeded = true;
                // When a track-info request was pending or its dialog open at save time, the saved
                // playlist file is requested with a maximum age of 0. Otherwise the load passes
                // 86400000 ms, which is 24 hours, as the maximum age.
                this.loadPlaylist(gotTrackInfo || this.showingTrackInfo ? 0L : 86400000L);
            }
        }

        // Set up hardware keys for volume control.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad into the banner view.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // The argument -1 makes applyToolbarColors take the accent from the toolbar theme instead
        // of from a swatch.
        this.applyToolbarColors(-1);
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public final void onItemClick(int clickedIndex) {

        // Negative indexes are ignored, so no track index below 0 reaches playTrackAt from a row
        // click.
        if (clickedIndex < 0) {
            return;
        }
        playTrackAt(clickedIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The index is set on the activity's list first so the adapter marks the right row, and the
     * item is then looked up through the adapter. Without an adapter or an item nothing is sent.
     * The service gets the whole list, and the index travels in the play intent.
     */
    private void playTrackAt(int trackIndex) {
        // Set the playlist's track index so the adapter's in sync.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (this.audioService != null) {
            // Set the service app's playlist
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this,
                                                                            this.audioService.getClass());
            startIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
            this.startService(startIntent);
            // Dropping the cached title view makes the next updatePlaybackUi look the view up
            // again and write the service's now-playing text into it.
            this.trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind it, and the
            // connection callback then refreshes the UI. Otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(startIntent, this.audioConnection , Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int track) {
        // Each entry carries the track index as its item id and the action as its group id, and
        // onContextItemSelected decodes both. The entries are 1 ringtone, 2 notification, 3 alarm
        // and 4 share, and nothing is added for an invalid index.
        if ((this.playlist != null) && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. hasPhoneService counts an absent
            // TelephonyManager as having one.
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes straight to the superclass; any other id is taken as a track
        // index.
        int track = item.getItemId();

        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 11 to 19 cover playback and cache actions, while groups 1 to 4 and 6 match the
        // entries that onCreateTrackMenu adds. Any other group goes to the superclass.
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case 14:
            case 15:
                // Play the track.
                playTrackAt(track);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // The pause is sent only when the service holds this same playlist and the chosen
            // track is its current one, so pausing any other row does nothing.
            case 16:
                // Pause the track.
                if ((this.audioService != null) && (this.playlist != null) &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(track)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                                                                this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stopping follows the same rule as pausing: the service must hold this playlist, and
            // the track must be its current one.
            case 17:
                // Stop the track.
                if ((this.audioService != null) && (this.playlist != null) &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(track))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Remove the downloaded copy.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean modified = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            (playlist.isCurrentIndex(track))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(track), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(track), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 12:
                // Download the file.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    // Live streams and non-downloadable items are skipped. With the cache service
                    // bound the download is started through a direct call; otherwise a DOWNLOAD
                    // intent starts the service with autoplay turned off.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only while the cache service is bound; no intent path exists
                // for this action.
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11:
                // Play and download the file.
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A PLAY intent for AudioService is built carrying the track, playlist id,
                        // manager prefix and title, plus a pending intent that reloads the
                        // playlist JSON. The PLAY intent is wrapped in a PendingIntent that the
                        // cache side fires after downloading. Each PendingIntent gets its own
                        // request code from NotificationIds.next(), so the two stay distinct.
                        final int notificationIndex = NotificationIds.next();
                        final Playlist svcPlaylist = this.playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                        if (svcPlaylist != null) {
                            playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID",
                                    svcPlaylist.id);
                        }
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio251125_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", audioItemTitle);
                        }
                        Intent loadIntent = Radio251125_PlaylistManager.createLoadIntent(this,
                                "Radio251125_playlist.json");
                        playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent notifyIntent = PendingIntent.getService(this, notificationIndex, playIntent, 0);
                        // A null PendingIntent is reported with a toast, and no download is
                        // started.
                        if (notifyIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, notifyIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT",
                                        notifyIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded file.
                if (this.playlist != null) {
                    // Deleting uses the same pattern as downloading: a direct call when the cache
                    // service is bound, otherwise a DELETE intent carrying the item's URI.
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 6:
                // Track info.
                if (this.playlist != null) {
                    // The item is remembered and the progress dialog 3 is shown. onPrepareDialog
                    // for that id starts the actual fetch.
                    AudioItem audioItem = this.playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 1:
                // Types 1 to 3 share one route. Where WRITE_SETTINGS has to be granted, the user
                // is first sent to the system settings screen and the request resumes in
                // onActivityResult. After that, requestRingtonePermission checks the storage
                // permission.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, track);
                    } else {
                        this.requestWriteSettingsPermission(1, track);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, track);
                    } else {
                        this.requestWriteSettingsPermission(2, track);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, track);
                    } else {
                        this.requestWriteSettingsPermission(3, track);
                    }
                }
                break;
            case 4: {
                // describeTrack returns an empty string only when the item has neither a title nor
                // a URI. The station name then fills the listening_to message. Without an item or
                // a playlist a toast explains the failure and no share sheet opens.
                Intent shareIntent = null;
                if (this.shareAllowed) {
                    AudioItem audioItem;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(track);
                        if (audioItem != null) {
                            String message = this.describeTrack(audioItem);
                            if (message.length() == 0)
                                message = this.getString(R.string.listening_to,
                                        StationInfo.getStationName(this, this.stationNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                            Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        } // end switch(...)

        // Every handled group returns true, even when a guard turned the action into a no-op.
        return true;
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // The stored player type is read, and then both services are bound once per start cycle.
        // The START intent is used only for binding here and is not passed to startService.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the same flags, so onStop unbinds them together when
        // either flag is set.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent serviceIntent = new Intent("com.caldelor.freemusic2019.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, this.audioConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers listen on the local broadcast manager only, so they get broadcasts sent
        // within this app. Each filter lists every action its receiver tests for.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // audioService is not cleared in onStop, so after a restart this refresh can use the
        // reference held from before, ahead of the new connection callback.
        this.updatePlaybackUi();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancelling the running fetch and dropping the item keeps a finished task from showing a
        // dialog on an activity being destroyed.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // savePlaylist replaces the manager's current playlist, which a running expansion also
        // works from, so the save is skipped while the manager reports that it is saving or
        // expanding.
        super.onStop();
        if (this.playlistExpandable && !Radio251125_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when bound or binding. serviceBinding is cleared with it so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.blinker != null) {
            this.blinker.stop();
        }
        // The pending progress tick is removed, and the time view is left visible because the
        // blinker may have hidden it.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // The cached title view and seek bar are dropped, so they are looked up again after a
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // For an expandable list the manager's stored status decides what happens. EXPANDED starts
        // a new expansion, SAVED reloads the file with a 24-hour maximum age, and any other status
        // does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expanderStatus = Radio251125_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onResume() {

        super.onResume();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause, so refreshPlaylistView
        // can restore the scroll position later.
        this.savePlayerState();
        this.configChanging = false;
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        // Once the superclass reports a delayed ad load, the banner is loaded into the same
        // container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();
            // Hands the list to the service and plays from the list's current index, or from 0
            // when there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", this.playlist != null
                            ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track.
                // Otherwise only the activity's list index moves and the rows are redrawn, without
                // starting playback.
                if (this.isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous: the service skips when it holds this playlist, and
                // otherwise the local list advances as a manual step.
                if (this.isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // getPlaylistMode prefers the stored preference, so the toggle flips whatever mode
                // was saved last, and setPlaylistMode then stores the new one.
                if (this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list the
                // cycle starts from OFF, so a tap then selects ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int dialogID) {

        // Dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
        // Dialog 2 holds the track info layout. Callers use removeDialog before showDialog, so
        // each showing builds its dialog anew.
        switch (dialogID) {
            case 3:
                // Progress dialog shown while the track info is read.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // State is cleared and the dialog removed only when a fetch task exists. After
                // removal the next showDialog(3) builds a fresh dialog, and onPrepareDialog starts
                // a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            case 2:
                // Track info dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int id) {
                                // Both ways of closing the dialog clear showingTrackInfo, so
                                // onPrepareDialog and the saved state no longer treat it as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
            default:
                return super.onCreateDialog(dialogID);
        }
    }

    // ----------------------------------------------------------------------------------------


    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        // For dialog 2 each optional field (artist, album, year, stream statistics, description)
        // shows its heading, divider line and text only when its string is non-empty, and hides
        // all three otherwise.
        if (dialogID == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by the track_has_no_title string, so the
                    // title line is never blank.
                    titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                            ? this.trackInfoTitle
                                    : this.getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // trackInfoScrollY holds the position saved before recreation, and
                        // showTrackInfo sets it to 0 for a fresh live-stream result.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (dialogID == 3) {
            // The fetch for dialog 3 starts here, so every showDialog(3) that follows a
            // removeDialog(3) begins a new one.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream gets its listener statistics from a FileCallbacks task with a
                // download listener. A URI equal to lastBadHtml skips the network and shows the
                // item with empty statistics.
                if (item.type.isLiveStream()) {
                    if (this.isNotLastBad(item.uri)) {
                        this.trackInfoItem = item;
                        FileCallbacks streamTask = new FileCallbacks(new Radio251125_TrackInfoDownloadListener(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // The callback builds the dialog text from the file's metadata. A null
                    // fileInfo is treated as failed metadata: the album, artist and year are
                    // cleared, the title falls back, and a toast reports the failure.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo fileInfo) {
                            removeDialog(3);
                            // hasTitle tests the file's own title. An empty title
                            // falls back to the item's title, then to its URI.
                            boolean hasTitle = (fileInfo != null) && (fileInfo.title != null) && (fileInfo.title.length() > 0);
                            boolean hasFileInfo = fileInfo != null;
                            // Clearing trackInfoView and removing dialog 2 before showing it makes
                            // onCreateDialog inflate a fresh layout for the new text.
                            trackInfoView = null;
                            if (fileInfo != null) {
                                trackInfoTitle = fileInfo.title;
                                trackInfoAlbum = fileInfo.album;
                                trackInfoArtist = fileInfo.artist;
                                trackInfoYear = fileInfo.year;
                                // Plain files carry no stream statistics, so the statistics
                                // section of the dialog stays hidden.
                                trackInfoShoutcast = "";
                                if (!hasTitle) {
                                    // Example: a file with an empty title, played from an item
                                    // titled "Intro", shows "Intro". If the item's title is empty
                                    // too, its URI is shown.
                                    trackInfoTitle = item.title.length() > 0 ? item.title : item.uri;
                                }
                            } else {
                                trackInfoTitle = item.title.length() > 0 ? item.title : item.uri;
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                            }
                            trackInfoDescription = item.description;
                            showingTrackInfo = true;
                            removeDialog(2);
                            showDialog(2);
                            trackInfoItem = null;
                            trackInfoTask = null;
                            if (!hasFileInfo) {
                                Toast.makeText(Radio251125.this, R.string.error_getting_file_metadata, Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // Asset items are opened from the app's assets, prefixed by the playlist
                    // folder when one is set. Example: folder "radio" and URI "x.mp3" open
                    // "radio/x.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fileDescriptor = this.getAssets().openFd(uri);
                            assetTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = String.format(getString(R.string.error_unable_to_read_asset), item.uri.substring(1));
                                        Toast.makeText(Radio251125.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their URI by a StreamInfoTask that shares the
                        // same callback.
                        StreamInfoTask fileTask = new StreamInfoTask(callback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Without a selected item, for example after the cancel listener cleared it, the
                // removal and the error toast are posted, so they run after onPrepareDialog has
                // returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio251125.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives live-stream statistics, or ListenerStats.empty() when the fetch was skipped. All
     * dialog and field work is posted to the main-thread handler, so this may be called from any
     * thread.
     */
    void showTrackInfo(AudioItem item, ListenerStats listenerStats) {
        final AudioItem audioItem = item;
        final ListenerStats trackStats = listenerStats;
        // The fetch state is cleared at once, before the posted work runs, so a save that comes in
        // between no longer records a pending item.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ListenerStats.empty() is compared by reference and marks the case where no
                    // stats are available.
                    if (trackStats != null && trackStats != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With real statistics the song title is set below the station title after
                        // a blank line. Example: item "Station" and song "Tune" give "Station",
                        // two line separators, then "Tune". Without a song title only the item's
                        // title is used.
                        trackInfoTitle = trackStats.getSongTitle().length() > 0 ?
                                audioItem.title + nl + nl + trackStats.getSongTitle() : audioItem.title;
                        // The statistics block puts status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate each on its own line. A
                        // non-zero status counts as online.
                        trackInfoShoutcast = getString(trackStats.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners, trackStats.currentListeners,
                                        trackStats.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, trackStats.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, trackStats.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, trackStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(audioItem.uri);
                }
            });
        }
    }

    // ----------------------------------------------------------------------------------------

    private void showRefreshProgress() {
        // The refresh item's expanded action view serves as the spinner. If the menu does not
        // exist yet, refreshPending defers the spinner to onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    // ----------------------------------------------------------------------------------------

    private void hideRefreshProgress() {
        // refreshPending is cleared even without a menu item, so a later onCreateOptionsMenu does
        // not bring the spinner back.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item. A spinner requested before the menu
        // existed is shown now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // ----------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The message prefers the service's now-playing text while the service is active,
            // followed by the item's URI for remote items. Next comes the playlist's current item
            // through describeTrack, and last the station name. Example: now playing "Song" from a
            // remote URI U gives the listening_to text for "Song", a space, then U.
            case R.id.share: {
                    handled = true;
                    String msg = "";
                    if ((this.audioService != null) && this.audioService.isActive()) {
                        String currentTitle = this.audioService.getNowPlayingText();
                        if ((currentTitle != null) && (currentTitle.length() > 0) &&
                                !currentTitle.equals(this.getString(R.string.no_track))) {
                            msg = this.getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.isRemote()) {
                            if (msg.length() > 0) msg = msg + " ";
                            msg = msg + currentItem.uri;
                        }
                    } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        msg = this.describeTrack(currentItem);
                    }
                    if (msg.length() == 0) {
                        msg = this.getString(R.string.listening_to, StationInfo.getStationName(this,
                                this.stationNameId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(intent);
                }
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so after the mode changes they are also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, and then a new expansion is forced. The spinner
            // stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
            case R.id.refresh:
                this.savePlayerState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        // Items handled here return true; all others go to the superclass, whose result is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen.
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (canWrite) {
                // The pending request resumes only when both the type and the track were recorded.
                // If the permission is still not granted, the request is dropped.
                if ((this.pendingPermissionType != -1) &&
                        (this.pendingPermissionTrack != -1)) {
                    this.requestRingtonePermission(this.pendingPermissionType,
                            this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        boolean canWrite;
        // WRITE_SETTINGS is a special permission from API level M on. Below that level the method
        // returns true without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    // ---------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int requestType, int track) {
        // The request is recorded before asking, because the answer arrives later in
        // onActivityResult with request code 50. The positive button opens the system screen for
        // this package, while the negative button, any other button and a cancel all clear the
        // pending request.
        this.pendingPermissionType = requestType;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        // requestType is the request code passed by requestRingtonePermission. Types 1, 2 and 3
        // map to the ringtone, notification and alarm types, as they do there. The pending state
        // is cleared whether or not the permission was granted, so a denial drops the request.
        switch (requestType) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    // ----------------------------------------------------------------------------------------

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist. For an active service it writes the
        // title (only if the title view is not yet cached) and the position, showing 0:00 when the
        // position is unknown (-1), and restarts the one-second progress tick while playing.
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.isActive()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int curPos = this.audioService.getPosition();
                    this.setTimeText(curPos != -1 ? TimeFormatter.format(curPos) : "0:00");
                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        // Removing the callback before posting keeps only one pending tick, even
                        // when this method runs several times in a row.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.setTimeText("0:00");
                }
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible, and pause shows only while playing this
        // playlist.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // ----------------------------------------------------------------------------------------

    private void requestRingtonePermission(int requestType, int pendingTrack) {
        // Runs once WRITE_SETTINGS is settled. Without the storage permission it asks for it,
        // first showing a rationale dialog when Android says one should be shown. The request code
        // is the sound type, which onRequestPermissionsResult maps back. With the permission
        // already granted the sound is set at once and the pending request cleared.
        this.pendingPermissionType = requestType;
        this.pendingPermissionTrack = pendingTrack;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio251125.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }
        // Request types 1, 2, 3 map to the ringtone, notification and alarm types.
        switch (requestType) {
            case 1:
                setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    // ----------------------------------------------------------------------------------------

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, and callers tell the buttons apart with
        // BUTTON_POSITIVE and BUTTON_NEGATIVE. A cancel without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // ---------------------------------------------------------------------------------------------

    private boolean hasPhoneService() {
        // An absent TelephonyManager counts as phone service, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // ----------------------------------------------------------------------------------------

    private void setRingtoneFromItem(int track, int ringType) {
        // The checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and phone service for ringtones. Each failure shows its own toast. On success
        // the item, its playlist folder and the type are handed to SetRingtoneService, whose
        // result broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(track)) ? this.playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone needs phone service. Notification and alarm sounds can
                        // be set without it.
                        if (this.hasPhoneService() || (ringType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            startIntent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE",
                                    ringType);
                            this.startService(startIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringType) {
        int textResourceId;
        switch (ringType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                textResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                textResourceId = R.string.ringtone;
                break;
            default:
                // Only the ringtone, notification and alarm types are valid, and every caller in
                // this class passes one of them.
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
        return this.getString(textResourceId);
    }

    // ----------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // True means the service holds the same playlist, not that it is playing; callers check
        // the playback state separately.
        return ((this.audioService != null) && (this.playlist != null) &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    // ----------------------------------------------------------------------------------------

    // Hands the new playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist svcList = this.audioService.getPlaylist();
            if (svcList != null) {
                // When the service's list no longer matches the activity's but is the same
                // playlist as the new list, the current index is carried over. It is kept if the
                // service's item at that index is still the service's current item. Otherwise the
                // item is searched for in the new list, first as an item and then by URI. Example:
                // X playing at index 4 and found at index 6 gives index 6.
                Playlist.prepare();
                if (!svcList.matches(this.playlist)) {
                    if (!svcList.isSamePlaylist(newPlaylist)) {
                        // A service list belonging to another playlist stops the sync here, so the
                        // new list is not handed to the service.
                        return;
                    }
                    int currentIndex = svcList.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(svcList.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state. A service without a list
                // gets the new list with no index work.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    // ----------------------------------------------------------------------------------------

    private boolean cachedFileExists(String fileName) {
        // Returns false without the cache service or a file name. Otherwise it checks that the
        // file at the service's path exists on disk.
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    // ----------------------------------------------------------------------------------------

    private void savePlaylist() {
        // The list reaches the manager through its static setCurrentPlaylist, not through the
        // intent, whose extras carry only the file name. The outcome comes back as PLAYLIST_SAVED
        // or ERROR.
        final Intent saveIntent = new Intent("com.caldelor.freemusic2019.Radio251125.PlaylistManager.action.SAVE",
                null, this, Radio251125_PlaylistManager.class);
        saveIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                                                        "Radio251125_playlist.json");
        Radio251125_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // ----------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAge) {

        // The manager loads the JSON file with maxAge as the maximum age in milliseconds. It
        // answers with PLAYLIST_LOADED, the list then being available from getCurrentPlaylist, or
        // with PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
        final Intent loadIntent = new Intent("com.caldelor.freemusic2019.Radio251125.PlaylistManager.action.LOAD",
                null, this, Radio251125_PlaylistManager.class);
        loadIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251125_playlist.json");
        loadIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    // ----------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // The manager is seeded with a list built from the expander's path, order, repeat mode and
        // owner, then given the resource array ids for files, titles, descriptions and types, and
        // asked to save after expanding. The intent uses the application context.
        final Intent expandIntent = new Intent("com.caldelor.freemusic2019.Radio251125.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio251125_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio251125/radio_playlist_901450_650169_251125";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio251125_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID",
                                                        R.array.Radio251125_track_files);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID",
                                                        R.array.Radio251125_track_titles);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                        R.array.Radio251125_track_descriptions);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                        R.array.Radio251125_track_types);
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251125_playlist.json");
        expandIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshProgress();
    }

    // ----------------------------------------------------------------------------------------

    private void refreshPlaylistView() {
        // The adapter is created on the first call; later calls only swap its list. The saved
        // scroll position is then restored, and a pending autostart is used if a service is
        // connected.
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                                                                        R.layout.audio_list_row_radio251125));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Check if a new playlist should start being played.
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                // An autostart takes over only when the service is stopped, or paused on another
                // playlist. A service playing something else, or paused on this list, is left
                // alone, and the request is dropped either way.
                if (autoPlayTrack >= 0) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                            (this.audioService.isPaused() && !isSamePlaylist)) {
                        this.playTrackAt(autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.playAtStart = false;
                    return;
                } else if (playAtStart) {
                    isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                            (this.audioService.isPaused() && !isSamePlaylist)) {
                        this.playTrackAt(0);
                    }
                    this.playAtStart = false;
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    private void setTrackTitle(String title) {
        // statusText keeps the last title even when the view is not found, so it can still be
        // saved and compared with no_track.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    // ----------------------------------------------------------------------------------------

    private void setTimeText(String text) {

        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    // ----------------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // A fixed preference name is used, unlike getPreferences, which is keyed by the activity
        // class and holds the list position. The modes stored here are therefore read through this
        // name only.
        return this.getSharedPreferences("com.caldelor.freemusic2019.AudioActivity",
                        Context.MODE_PRIVATE);
    }

    // ----------------------------------------------------------------------------------------

    private Playlist.PlaylistOrder getPlaylistMode() {
        // The order comes from the stored preference first, then from the activity's list, then
        // from the service, and otherwise SEQUENTIAL. A stored name that is not a PlaylistOrder
        // constant makes valueOf throw IllegalArgumentException.
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = (savedMode != null) ? Playlist.PlaylistOrder.valueOf(savedMode) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Same lookup as the play order, with no service step: a stored name first, then the list's
     * repeat mode, otherwise OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = this.getPrefs().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    // ----------------------------------------------------------------------------------------

    private void savePlayerState() {

        // Saves the first fully visible row, or 0 when none is fully visible, and with a list also
        // its player state name and current index. commit writes synchronously before returning.
        // Nothing is saved before the layout manager exists.
        int listIndex = 0;

        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    private void applyToolbarColors(int audioAccentColor) {

        // The value -1 asks for the accent to come from the toolbar theme's primary color. If the
        // theme attribute is unset (0), accentColor keeps its earlier value. The play, pause and
        // stop icons and the title and time text are then all tinted with accentColor.
        if (audioAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                audioAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.accentColor = audioAccentColor;
            }
        } else {
            this.accentColor = audioAccentColor;
        }
        this.toolbarAccentColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                    this.accentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    } // end applyToolbarColors()

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the controls background unchanged. The accent is passed on,
        // where -1 again means the theme's color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(accentColor);
    }

    // -----------------------------------------------------------------------

    private String describeTrack(AudioItem audioItem) {

        String description = "";
        String title = null;
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)",
        // then a space and the URI when isRemote(). A non-empty result goes inside listening_to.
        if ((audioItem != null) && (((title = audioItem.title) != null) && (title.length() > 0))) {
            if ((audioItem.artist != null && audioItem.artist.length() > 0)
                        || (audioItem.album != null && audioItem.album.length() > 0)
                            || (audioItem.year != null && audioItem.year.length() > 0)) {
                // Parts are joined with ", " in the fixed order artist, album, year, skipping
                // empty ones. Example: album "LP" and year "2001" alone give "Song (LP, 2001)".
                String descr = title + " (";
                boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
                if (hasArtist) {
                    descr += audioItem.artist;
                    if (hasAlbum) {
                        descr += ", " + audioItem.album;
                    }
                    if (hasYear) {
                        descr += ", " + audioItem.year;
                    }
                } else if (hasAlbum) {
                    descr += audioItem.album;
                    if (hasYear) {
                        descr += ", " + audioItem.year;
                    }
                } else if (hasYear) {
                    descr += audioItem.year;
                }
                descr += ")";
                title = descr;
            }
            if (audioItem != null && audioItem.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
            description = title;
        } else {
            // Without a title the URI is used. With neither, an empty string is returned.
            if ((audioItem != null) && (((title = audioItem.uri) != null) && (title.length() > 0))) {
                description = audioItem.uri;
            } else {
                description = "";
            }
        }
        if (description.length() > 0) {
            description = getString(R.string.listening_to, description);
        }
        return description;
    }

    // ---------------------------------------------------------------------------------------------

    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        // The order is applied to both the activity's list and the service's list, which may be
        // the same object, and stored, so getPlaylistMode returns it from then on.
        if (this.playlist != null) {
            this.playlist.order = order;
        }
        Playlist svcPlaylist = this.audioService != null
                ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.order = order;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the activity's list is written
        // directly. The stored name is what getRepeatMode reads when the next list is loaded or
        // expanded.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private void showToast(String message) {
        // A single Toast object is reused and only its text replaced, so quick repeated mode
        // changes update one toast.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

/*--------------------------------------------------------------------------------------------
 * INNER CLASSes
 --------------------------------------------------------------------------------------------*/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist. State changes drive
         * the buttons, blinker, seek bar and title, and then redraw the rows. Position updates
         * move the seek bar and time, and now-playing text updates the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
                    intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(newState);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                                intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Real text is blanked while the service is stopped
                    // and the title does not already read no_track, which keeps the title empty
                    // after a stop.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing for now.
                } else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }  // end onReceive()

    }  // end class AudioServiceReceiver

    // ----------------------------------------------------------------------------------------

    private Runnable progressUpdater = new Runnable() {
        // Each tick writes the service position, showing 0:00 when it reports -1, and reposts
        // itself one second later only while the service plays, so the loop ends by itself on
        // pause or stop. It posts on the seek bar when one is held, otherwise on the time view.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(playPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        setTimeText(TimeFormatter.format(playPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // ----------------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ----------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the sound was set.
            } else if ("com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    // ----------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies. A loaded or expanded list replaces the activity's list,
         * takes the stored repeat mode and order, is synced to the service and shown. A list that
         * could not be loaded triggers an expansion, and ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isPlayingList is computed before playlist is replaced, so it compares the
                // service's list against the old list. A service with no list counts as playing
                // it.
                boolean isPlayingList = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist svcList = Radio251125_PlaylistManager.getCurrentPlaylist();
                if (svcList != null) {
                    // The loaded list starts with the modes from getRepeatMode and
                    // getPlaylistMode, whatever was stored in the file.
                    playlist = svcList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved right away, which writes the modes just applied
                    // into the file.
                    savePlaylist();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                    expandPlaylist();
            } else if ("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expanded list is handled like a loaded one, except that it is not saved
                // here, because the expand request already asked the manager to save after
                // expanding. The spinner is hidden whether or not a list arrived.
                boolean isPlayingList = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist svcList = Radio251125_PlaylistManager.getCurrentPlaylist();
                if (svcList != null) {
                    playlist = svcList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.caldelor.freemusic2019.Radio251125.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // valueOf throws for a status string that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // ----------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {
        /**
         * Off the UI thread, brings the cache records for every track of radio's playlist into
         * line with the files on disk and the service's state, then redraws the rows if a record
         * changed. radio has to be set before execute, because doInBackground reads it at once.
         */
        Radio251125 radio;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = radio.playlist;
            boolean modified = false;
            if (playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                // With a service, besides the file checks, queued items are downloaded when
                // auto-download is on. A PLAYING or STREAMING mark on any track but the one in the
                // service becomes STOPPED, and that track gets STREAMING, PLAYING or PAUSED from
                // the service.
                if (radio.audioService != null) {
                    boolean isPlayingList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the place of
                    // the current item. isPlayingTrack is only ever used together with
                    // isPlayingList, so its value has no effect then.
                    AudioItem currentItem = isPlayingList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isPlayingTrack = audioItem.isSameAs(currentItem);
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            // A record flagged as cached whose file is gone, or with caching
                            // turned off, loses the flag. An unflagged DOWNLOADED record gains the
                            // flag when its file exists, and otherwise goes back to NONE.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName))) {
                                    radio.audioCacheService.setCachedFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (allowDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!isPlayingList || !isPlayingTrack)) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        if (isPlayingList && isPlayingTrack) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // A current track that is neither playing nor paused leaves its
                                // record as it is and does not set modified.
                                continue;
                            }
                            modified = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run. The continue statements skip
                    // records that already agree with the disk, so modified is set only when a
                    // record changed.
                    int trackCount = radio.playlist.size();
                    for (int track = 0; track < trackCount; track++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(track);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (radio.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setCachedFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object, and
            // onPostExecute unboxes it again.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = ((Boolean)result).booleanValue();
            // Skip the update if the task has been cancelled; the adapter may be null depending
            // on the activity's lifecycle.
            if (!this.isCancelled() && modified) {
                if (radio.recycler != null) {
                    RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    } // end inner class CacheSyncTask

}  // end class Radio251125

// --------------------------------------------------------------------------------------------
