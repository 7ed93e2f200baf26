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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own click listener for the control buttons and as the row-click and row-menu
 * callback of the AudioListAdapter that refreshPlaylistView creates, so list taps arrive in
 * onItemClick and onCreateTrackMenu.
 */
public class Radio251134 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener {
   /**
    * Action id of the sound request in flight: 1 ringtone, 2 notification, 3 alarm, or -1 when
    * none. It must outlive the trip to the system settings screen and the permission prompt, and
    * each ending of that flow resets it to -1.
    */
   private int pendingRequestCode = -1;
   /**
    * Set and cleared together with pendingRequestCode; onActivityResult continues the flow only
    * when both differ from -1.
    */
   private int pendingRingtoneType = -1;
   /**
    * The three receivers are non-null only between onStart and onStop; the null checks there keep
    * a receiver from being registered twice and let onStop unregister exactly the ones that were
    * registered.
    */
   private Radio251134.AudioServiceReceiver audioReceiver;
   private Radio251134.PlaylistManagerReceiver playlistReceiver;
   private Radio251134.SetRingtoneReceiver ringtoneReceiver;
   /**
    * Display rotation read in onCreate; stays -1 when no default display was returned.
    */
   private int rotationIndex = -1;
   /**
    * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
    */
   private boolean retainingInstance;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheHandle progressTask;
   /**
    * Starts at -1 from the constructor; onCreate replaces the -1 with StationInfo.getStationId,
    * and the share actions pass it to StationInfo.getStationName for the fallback subject.
    */
   int brandResId;
   /**
    * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
    * dialog's scroll view, onCreate restores it, each new info result resets it to 0, and
    * onPrepareDialog scrolls back to it.
    */
   int trackScrollY;
   /**
    * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable so a
    * recreated activity still knows which lookup was pending, and it is cleared when the result
    * arrives, the lookup fails, or the dialog is cancelled during a lookup.
    */
   AudioItem pendingTrackItem;
   /**
    * Lookup task started by onPrepareDialog for dialog 3; kept so cancelling the dialog or
    * destroying the activity can cancel it.
    */
   TrackInfoTask activeTask;
   /**
    * Uri of the last live stream whose status lookup returned no statistics; isNewHtml compares
    * against it so that stream is not queried again. It is written inside a lookup callback and
    * saved across recreation.
    */
   volatile String lastBadHtml;
   /**
    * Cached title view. onStop and playTrack set it back to null so the next setTrackTitle looks
    * it up again, and updatePlaybackUi only rewrites the title while it is null.
    */
   private TextView titleView;
   private TextView currentTimeView;
   /**
    * Read from PodcastPreferences on every onStart; the constructor default is STREAM.
    */
   private PlayerType playerType;
   /**
    * One Toast reused by showToast, so a new message replaces the text of the one on screen
    * instead of queueing another.
    */
   private Toast toast;
   /**
    * Colour applied to the control icons and texts by applyToolbarColors.
    */
   private int accentColor;
   private int tintColor;
   /**
    * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
    * as a bind is requested; onStart binds when both are false and onStop unbinds when either is
    * true.
    */
   private boolean serviceBound;
   private boolean serviceStarted;
   /**
    * Set from the binder in onServiceConnected and dropped in onDestroy; it is null until the
    * first connection, so nearly every use is null-checked.
    */
   private AudioService audioService;
   private boolean cacheBound;
   /**
    * Bound alongside the audio service; SyncCacheTask and the row actions use it directly, and the
    * download and delete actions fall back to intents for AudioCacheService while it is null.
    */
   private AudioCacheService cacheService;
   /**
    * Only one of play and pause is visible at a time; updatePlayButtons swaps them.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Last text given to setTrackTitle. It survives recreation through the saved state and is
    * compared with the no_track string to decide whether a stopped player clears the title.
    */
   private String statusText;
   /**
    * When true, refreshPlaylistView or onServiceConnected starts track 0 once and clears it;
    * onCreate sets it false.
    */
   private boolean playOnStart;
   /**
    * Records that the refresh spinner was requested while refreshItem was null;
    * onCreateOptionsMenu starts the spinner once the item exists.
    */
   private boolean refreshSpinning;
   /**
    * Whether the refresh menu item is kept; it follows playlistExpandable.
    */
   private boolean refreshVisible;
   private MenuItem refreshItem;
   /**
    * Per-row context menu switches; the constructor turns ringtone, notification and alarm off and
    * sharing on.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   /**
    * Whether the share item is shown and pinned to the toolbar.
    */
   private boolean shareMenuVisible;
   /**
    * Seek bar looked up on demand; onStop drops it, and here only the Stopped case looks it up
    * again.
    */
   private SeekBar seekBar;
   /**
    * True when the playlist comes through the playlist manager service, loaded, expanded and saved
    * as Radio251134_playlist.json, instead of being built straight from the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * The playlist shown in the list. onServiceConnected swaps in the service's own instance when
    * both describe the same playlist, so the list and the service share one current index.
    */
   private Playlist playlist;
   /**
    * Cancelled and dropped in onStop.
    */
   private Radio251134.SyncCacheTask syncTask;
   private LocalBroadcastManager broadcastManager;
   /**
    * Visibility the next blink tick applies to the time view; it flips on every tick.
    */
   private boolean blinkVisible;
   /**
    * Blinks the time view while playback is paused; stopped on Preparing, Stopped and Playing and
    * in onStop.
    */
   private BlinkTimer blinkTimer;
   /**
    * Created in the constructor, so it posts to the thread that built the activity; the info
    * callbacks go through it to touch dialogs and fields.
    */
   private final Handler uiHandler;
   private ImageButton stopButton;
   /**
    * Track index from the AutoPlayTrack extra, or -1. It is consumed once, by refreshPlaylistView
    * or onServiceConnected, whichever runs with both playlist and service available.
    */
   private int autoPlayTrack;
   private ServiceConnection playbackConnection;
   private ServiceConnection cacheConnection;
   /**
    * Repeats every second while playing; built in the constructor.
    */
   private Runnable progressUpdater;
   /**
    * True while track info dialog 2 should display the track fields; OK and cancel clear it.
    */
   boolean showingTrackInfo;
   /**
    * Fields shown by dialog 2; an empty or null field hides its section.
    */
   String trackTitle;
   String trackDescription;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   private View trackInfoView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Shared by every instance; isParentReachable asks it with the material style.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   private static boolean enabled = true;
   /**
    * Toolbar swatch colour once onToolbarSwatchReady delivers one.
    */
   private int toolbarColor;

   @Override
   protected String getActivityTitleForAnalytics() {
      // Reads the same string resource that onCreate uses as the toolbar title.
      return this.getString(R.string.Radio251134_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen in this order: control bar and buttons, list, restored state, then the
    * playlist, so that setTrackTitle and refreshPlaylistView find their views. Services are not
    * bound yet, so the playlist chosen here reaches the service later, in onServiceConnected or a
    * manager broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Local broadcasts only reach receivers in this process; onStart registers the three
      // receivers on this instance.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio251134_activity_title);
      // The control bar is inflated into the stub before the button lookups below. An inflated id
      // of View.NO_ID keeps the ids set inside radio_controls, which those lookups and
      // applyToolbarColors rely on.
      ViewStub topSpacer = (ViewStub)this.findViewById(R.id.music_controls);
      if(topSpacer != null) {
         topSpacer.setLayoutResource(R.layout.radio_controls);
         topSpacer.setInflatedId(View.NO_ID);
         View recyclerView = topSpacer.inflate();
         // A stub that produced no view is hidden so it takes no space.
         if(recyclerView == null) {
            topSpacer.setVisibility(View.GONE);
         }
      }

      // Each button is looked up only when not already cached, and a missing button simply gets no
      // listener.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The list view is required: unlike the buttons it is used without a null check.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 is the constructor's marker for a station id not yet read.
      if(this.brandResId == -1) {
         this.brandResId = StationInfo.getStationId(this);
      }

      // These two flags decide the age limit for a saved playlist below.
      boolean showingInfo = false;
      boolean gettingInfo = false;
      // Keys here must match those written in onSaveInstanceState character for character,
      // including LastBad7Html.
      if(savedInstanceState != null) {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showingInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         gettingInfo = this.pendingTrackItem != null;
         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // Going through setTrackTitle writes the text to the view and stores it back into
         // statusText.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // A spinner that was running before recreation is replayed once the menu exists.
         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // -1 means no track to start automatically.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.playOnStart = false;
      // When the manager service is idle, the playlist is either requested from it (expandable) or
      // built at once from the resource arrays; while it is busy, no new request is sent and the
      // broadcast that ends the current job supplies the playlist.
      if(!Radio251134_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio251134_track_types, R.array.Radio251134_track_files);
         if(this.playlistExpandable) {
            this.refreshVisible = true;
            // A fresh start passes 86400000 ms, 24 hours, as the age limit for the saved playlist;
            // a recreation showing or fetching track info passes 0 instead. For example, rotating
            // while dialog 3 is up gives showingInfo false and gettingInfo true, so maxAge is 0.
            long maxAge = !showingInfo && !gettingInfo?86400000L:0L;
            this.loadPlaylist(maxAge);
         } else {
            // The expander is filled from the four parallel resource arrays of files, titles,
            // descriptions and types.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.path = "Radio251134/radio_playlist_901450_650169_251134";
            Playlist.PlaylistExpander pl = builder.withResources(this, R.array.Radio251134_track_files, R.array.Radio251134_track_titles, R.array.Radio251134_track_descriptions, R.array.Radio251134_track_types);
            pl.source = Playlist.PlaylistSource.AUTOMATIC;
            // Neither the playlist nor the service exists yet in onCreate, so this yields
            // SEQUENTIAL.
            pl.order = this.getPlaylistMode();
            pl.repeatMode = Playlist.RepeatMode.OFF;
            pl.ownerClassName = this.getClass().getName();
            this.playlist = pl.build();
            // Creates the list adapter; playback cannot start from here yet because the service is
            // not bound.
            this.refreshPlaylistView();
         }
      } else {
         // Only a first creation recomputes the flags; a recreation keeps the values restored from
         // the bundle.
         if(savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Radio251134_track_types, R.array.Radio251134_track_files);
            this.playlistExpandable = expandable;
            this.refreshVisible = expandable;
         }

         if(Radio251134_PlaylistManager.isExpanding(this)) {
            // The menu is not built yet, so this only records refreshSpinning for
            // onCreateOptionsMenu.
            this.startRefreshSpinner();
         }
      }

      // The hardware volume keys adjust media volume.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if(display != null) {
         this.rotationIndex = display.getRotation();
      }

      // -1 tells applyToolbarColors to take the colour from the toolbar theme.
      this.applyToolbarColors(-1);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Binds both services and registers the three receivers; onStop undoes each step, so the
    * activity only listens while started.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Both flags false means no bind since the last onStop. BIND_AUTO_CREATE creates the
      // services if they are not running; the START action and player type 3 travel on the bind
      // intent, and the connection objects built in the constructor receive the binders.
      if(!this.serviceBound && !this.serviceStarted) {
         this.serviceStarted = true;
         Intent filter = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this, AudioService.class);
         filter.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
         this.bindService(filter, this.playbackConnection, Context.BIND_AUTO_CREATE);
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Registered through the local broadcast manager, so only broadcasts sent through
      // LocalBroadcastManager inside this app reach it.
      if(this.audioReceiver == null) {
         IntentFilter broadcastFilter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");
         broadcastFilter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
         broadcastFilter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
         broadcastFilter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
         broadcastFilter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
         broadcastFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, broadcastFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      // Usually returns early here because audioService is still null; onServiceConnected calls it
      // again once bound.
      this.updatePlaybackUi();
   }

   /**
    * Tears down in roughly the reverse order of onStart: save, cancel background work, unbind,
    * unregister, then stop timers and forget cached views.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // An expandable playlist is saved on every stop, unless the manager is already saving or
      // expanding, so a save is not queued on top of a running save or expansion.
      if(this.playlistExpandable && !Radio251134_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.syncTask != null) {
         this.syncTask.cancel(true);
         this.syncTask = null;
      }

      // Unbinding a connection that was never bound throws IllegalArgumentException, which is why
      // this only runs when a bind was requested.
      if(this.serviceBound || this.serviceStarted) {
         this.unbindService(this.playbackConnection);
         this.unbindService(this.cacheConnection);
         this.serviceBound = false;
         this.serviceStarted = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      if(this.blinkTimer != null) {
         this.blinkTimer.stop();
      }

      // Drops any progress tick pending on the time view and leaves the readout visible in case a
      // blink had hidden it.
      if(this.currentTimeView != null) {
         this.currentTimeView.removeCallbacks(this.progressUpdater);
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

      // Dropping these forces fresh lookups after a restart.
      this.titleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Scroll position and track state are written on every pause so they survive the activity
      // being killed.
      this.savePlayerState();
      this.retainingInstance = false;
   }

   @Override
   protected void onDestroy() {
      // Cancels a running info lookup before the activity goes away.
      if(this.activeTask != null) {
         this.activeTask.cancel(true);
         this.activeTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only the manager-backed playlist is refreshed on restart: EXPANDED status triggers a new
      // expansion from the resources and SAVED status reloads the file with the 24-hour age limit;
      // other statuses leave the playlist alone.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Radio251134_PlaylistManager.readStatus(this);
         if(playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration change in progress.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Only written when a lookup is pending, so restoring reads null otherwise.
      if(this.pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read live from the dialog; when the dialog is not showing, no offset
      // is written and onCreate falls back to 0.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackScrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
      savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
      savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
      savedInstanceState.putString("TrackInfoYear", this.trackYear);
      savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
      savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      savedInstanceState.putBoolean("NeedRefreshAction", this.refreshVisible);
      savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      savedInstanceState.putString("StatusText", this.statusText);
   }

   /**
    * Request codes 1, 2 and 3 come from requestStoragePermission and stand for ringtone,
    * notification and alarm. They map to the RingtoneManager types TYPE_RINGTONE,
    * TYPE_NOTIFICATION and TYPE_ALARM. pendingRingtoneType carries the track
    * position here.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // An empty grantResults array counts as a denial.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // Every result clears the pending pair, including request codes handed to super.
      this.pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used by requestSettingsPermission. Returning from the settings
      // screen continues with the storage step only if writing settings is now allowed and the
      // pair is still set; otherwise the pair is dropped.
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
               this.requestStoragePermission(this.pendingRequestCode, this.pendingRingtoneType);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown while info
      // is fetched. Each is built once and reused until removeDialog discards it; onPrepareDialog
      // fills it before every showing.
      switch(id) {
         case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Radio251134.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio251134.this.showingTrackInfo = false;
               }
            }).create();
         case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog aborts the lookup and removes the dialog so the next
            // request builds a fresh one; nothing happens when no task is running.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if(Radio251134.this.activeTask != null) {
                     Radio251134.this.activeTask.cancel(true);
                     Radio251134.this.activeTask = null;
                     Radio251134.this.pendingTrackItem = null;
                     Radio251134.this.removeDialog(3);
                  }

               }
            });
            return dialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Runs before each showing of a managed dialog. Dialog 2 is filled from the track fields;
    * dialog 3 starts the lookup for pendingTrackItem, whose result later removes dialog 3 and
    * shows dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Five sections follow one rule: a non-empty field shows its heading, divider line and
         // text, while an empty or null field hides all three. The title alone is never hidden and
         // falls back to track_has_no_title.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0?this.trackTitle:this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist != null && this.trackArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear != null && this.trackYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription != null && this.trackDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the view has taken the new text; it
                  // restores the offset saved across recreation, which is 0 for a new result.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio251134.this.trackScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Lookup route: a live stream whose uri is not lastBadHtml queries its status page; a
         // live stream already known to give nothing shows its info at once; an asset reads tags
         // from the packaged file; anything else reads tags from its uri.
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               // isNewHtml is false for a null uri, so such a stream skips the query.
               if(this.isNewHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  FileCallbacks.ResultListener stationCallbacks = new FileCallbacks.ResultListener() {
                     @Override
                     public final void onResult(ListenerStats stats) {
                        // Remember a stream whose status page gave nothing, so it is not queried again.
                        if(stats == null || stats == ListenerStats.empty()) {
                           Radio251134.this.lastBadHtml = item.uri;
                        }

                        Radio251134.this.showTrackInfo(item, stats);
                     }

                     @Override
                     public final void onError(String uri, int code) {
                        // onResult follows with empty stats, and the stream is remembered there.
                     }
                  };
                  FileCallbacks stationTask = new FileCallbacks(stationCallbacks);
                  // Stored so a cancel of dialog 3 or onDestroy can stop it.
                  this.activeTask = stationTask;
                  stationTask.execute(item.uri);
                  return;
               }

               // Empty stats leave the shoutcast section hidden and the title as the item title.
               this.showTrackInfo(item, ListenerStats.empty());
               return;
            }

            this.pendingTrackItem = item;
            TrackInfoCallback trackCallbacks = new TrackInfoCallback() {
               @Override
               public final void onTrackInfo(TrackInfo info) {
                  // The tasks hand over (title, artist, album, year) in one TrackInfo, or null when no tags were read.
                  TrackInfo tags = info != null?info:new TrackInfo();
                  this.onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
               }

               // Both overloads end here. The task state is cleared at once, while removing dialog
               // 3 and showing dialog 2 are posted through uiHandler.
               public final void onTrackInfo(final String title, final String artist, final String album, final String year) {
                  Radio251134.this.activeTask = null;
                  Radio251134.this.pendingTrackItem = null;
                  if(Radio251134.this.uiHandler != null) {
                     Radio251134.this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio251134.this.removeDialog(3);
                           // An empty tag title falls back to the playlist title; the shoutcast
                           // section is emptied because file tags carry no station data.
                           Radio251134.this.trackTitle = title != null && title.length() > 0?title:item.title;
                           Radio251134.this.trackArtist = artist;
                           Radio251134.this.trackAlbum = album;
                           Radio251134.this.trackYear = year;
                           Radio251134.this.trackShoutcast = "";
                           Radio251134.this.trackDescription = item.description;
                           Radio251134.this.trackScrollY = 0;
                           Radio251134.this.showingTrackInfo = true;
                           Radio251134.this.showDialog(2);
                        }
                     });
                  }
               }
            };
            // Packaged files are opened through the asset manager, so the playlist folder is
            // prefixed: folder music and uri a.mp3 give music/a.mp3, while a null or empty folder
            // uses a.mp3 alone.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(trackCallbacks);
               this.activeTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = (this.playlist != null) ? this.playlist.folder : null;
                  String assetPath = folder != null && !"".equals(folder)?folder + "/" + fileName:fileName;
                  assetTask.execute(this.getAssets().openFd(assetPath));
               } catch (IOException e) {
                  e.printStackTrace();
                  this.activeTask = null;
                  this.pendingTrackItem = null;
                  if(this.uiHandler != null) {
                     this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           Radio251134.this.showTrackInfo(item, ListenerStats.empty());
                        }
                     });
                  }
               }
               return;
            }

            // Any other item is probed by its uri.
            StreamInfoTask urlTask = new StreamInfoTask(trackCallbacks);
            this.activeTask = urlTask;
            urlTask.execute(item.uri);
            return;
         }

         // No pending item, for example after a cancel, only closes the progress dialog.
         if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Radio251134.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * True only when the uri is non-null and differs from the remembered bad uri. For example, with
    * lastBadHtml set to a stream's uri, a second info request for that stream skips the network
    * query.
    */
   private boolean isNewHtml(String newHtml) {
      return newHtml == null?false:!newHtml.equals(this.lastBadHtml);
   }

   /**
    * Shows stream info. Task state is cleared straight away; the dialog work is posted through
    * uiHandler.
    */
   void showTrackInfo(final AudioItem item, final ListenerStats result) {
      this.activeTask = null;
      this.pendingTrackItem = null;
      if(this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               Radio251134.this.removeDialog(3);
               String trackShoutcast = "";
               // With real stats the title becomes the item title, a blank line and the current
               // song, so Station and Song give Station, two line separators, Song; an empty song
               // title keeps just Station. The shoutcast text lists online or offline (non-zero
               // status means online), current and unique listeners, peak, maximum and bitrate,
               // one per line.
               if(result != null && result != ListenerStats.empty()) {
                  String lineBreak = System.getProperty("line.separator");
                  Radio251134.this.trackTitle = result.getSongTitle().length() > 0?item.title + lineBreak + lineBreak + result.getSongTitle():item.title;
                  int statusId = result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline;
                  trackShoutcast = Radio251134.this.getString(statusId) + lineBreak + Radio251134.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak + Radio251134.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak + Radio251134.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak + Radio251134.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
               } else {
                  // Without stats only title and description remain; artist, album, year and
                  // shoutcast are emptied below, which hides their sections.
                  Radio251134.this.trackTitle = item.title;
               }

               Radio251134.this.trackShoutcast = trackShoutcast;
               Radio251134.this.trackArtist = "";
               Radio251134.this.trackAlbum = "";
               Radio251134.this.trackYear = "";
               Radio251134.this.trackDescription = item.description;
               Radio251134.this.trackScrollY = 0;
               Radio251134.this.showingTrackInfo = true;
               Radio251134.this.showDialog(2);
               Radio251134.this.isNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * Background reconciliation between the cache service's records and the files on disk and the
    * player. doInBackground returns a Boolean saying whether any record changed, and onPostExecute
    * then refreshes the list. All reads go through activity, which must be set before execute.
    */
   final class SyncCacheTask extends AsyncTask {
      Radio251134 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // A cancelled task never refreshes the list.
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;
         if(this.activity.playlist != null && this.activity.cacheService != null) {
            // showToasts holds the cache-enabled setting and downloadQueued the auto-download
            // setting. With caching off, every file counts as missing, so cached records are
            // cleared.
            boolean showToasts = CacheSettings.isCacheEnabled();
            boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               // itemsRemaining is true when the service plays this same playlist; otherwise
               // currentItem is AudioItem.empty() and no row is treated as the active one.
               boolean itemsRemaining = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem currentItem = itemsRemaining?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int trackCount = this.activity.playlist.size();

               // The loop stops early once the task is cancelled.
               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String targetId = item.uri;
                     boolean isActive = item.isSameAs(currentItem);
                     if(this.activity.cacheService.isTracked(targetId)) {
                        CacheItem items = this.activity.cacheService.getCacheItem(targetId);
                        boolean folder;
                        // A record flagged cached whose file is gone loses the flag. A DOWNLOADED
                        // record without the flag gains it when the file exists and is reset to
                        // NONE when it does not; both outcomes count as a change.
                        if(items.cached) {
                           folder = showToasts && this.activity.isCachedFile(items.fileName);
                           if(!folder) {
                              this.activity.cacheService.setCachedFlag(targetId, false);
                              changed = true;
                           }
                        } else if(items.state == CacheItem.CacheState.DOWNLOADED) {
                           folder = showToasts && this.activity.isCachedFile(items.fileName);
                           if(folder) {
                              this.activity.cacheService.setCachedFlag(targetId, true);
                           } else {
                              this.activity.cacheService.setState(targetId, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = items.state;
                        // Queued downloads start only with auto-download on, and not for live
                        // streams or items that are not downloadable.
                        if(downloadQueued && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.cacheService.downloadFile(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!itemsRemaining || !isActive)) {
                           this.activity.cacheService.setState(targetId, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The active item mirrors the player: STREAMING or PLAYING while playing,
                     // PAUSED while paused. A stopped player leaves the record as it is and skips
                     // the change flag.
                     if(itemsRemaining && isActive) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setState(targetId, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setState(targetId, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           this.activity.cacheService.setState(targetId, CacheItem.CacheState.PAUSED);
                        }

                        changed = true;
                     }
                  }
               }
            } else {
               // Without the audio service only the file checks run; playback states are left
               // untouched.
               int trackCount = this.activity.playlist.size();

               for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String id = item.uri;
                     if(this.activity.cacheService.isTracked(id)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(id);
                        boolean fileCached;
                        if(cacheItem.cached) {
                           fileCached = showToasts && this.activity.isCachedFile(cacheItem.fileName);
                           if(fileCached) {
                              continue;
                           }

                           this.activity.cacheService.setCachedFlag(id, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           fileCached = showToasts && this.activity.isCachedFile(cacheItem.fileName);
                           if(fileCached) {
                              this.activity.cacheService.setCachedFlag(id, true);
                           } else {
                              this.activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.activity.playlist != null) {
            ;
         }

         return new Boolean(changed);
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {}
   }

   /**
    * Reacts to the audio service's broadcasts. Every broadcast is ignored unless the service plays
    * this activity's playlist, so playback started from another screen does not change these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Radio251134.this.isPlaybackActive()) {
            ;
         } else {
            RecyclerView.Adapter adapter;
            String titleText;
            if("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
               // The state arrives as an enum name; a missing or unknown name makes valueOf throw.
               String stateName = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
               intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlaybackState.valueOf(stateName)) {
                  // Preparing: show the now-playing text, switch to the pause button, stop
                  // blinking and reset the readout to 0:00.
                  case Preparing:
                     if(Radio251134.this.audioService != null) {
                        Radio251134.this.setTrackTitle(Radio251134.this.audioService.getNowPlayingText());
                     }

                     Radio251134.this.updatePlayButtons(true);
                     if(Radio251134.this.blinkTimer != null && Radio251134.this.currentTimeView != null) {
                        Radio251134.this.blinkTimer.stop();
                        Radio251134.this.currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if(Radio251134.this.seekBar != null) {
                        Radio251134.this.seekBar.setProgress(0);
                     }

                     Radio251134.this.setTimeText("0:00");
                     break;
                  // Stopped: reset the seek bar and readout, show play, stop blinking and blank
                  // the title unless it already shows no_track.
                  case Stopped:
                     if(Radio251134.this.seekBar == null) {
                        Radio251134.this.seekBar = (SeekBar)Radio251134.this.findViewById(R.id.seekbar);
                     }

                     if(Radio251134.this.seekBar != null) {
                        Radio251134.this.seekBar.setProgress(0);
                     }

                     Radio251134.this.setTimeText("0:00");
                     Radio251134.this.updatePlayButtons(false);
                     if(Radio251134.this.blinkTimer != null && Radio251134.this.currentTimeView != null) {
                        Radio251134.this.blinkTimer.stop();
                        Radio251134.this.currentTimeView.setVisibility(View.VISIBLE);
                     }

                     if(Radio251134.this.statusText != null && !Radio251134.this.statusText.equals(Radio251134.this.getString(R.string.no_track))) {
                        Radio251134.this.setTrackTitle("");
                     }
                     break;
                  // Playing: refresh everything, which also schedules the one-second progress
                  // ticks.
                  case Playing:
                     Radio251134.this.updatePlaybackUi();
                     Radio251134.this.updatePlayButtons(true);
                     if(Radio251134.this.blinkTimer != null && Radio251134.this.currentTimeView != null) {
                        Radio251134.this.blinkTimer.stop();
                        Radio251134.this.currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused: show play and let the time readout blink.
                  case Paused:
                     Radio251134.this.updatePlayButtons(false);
                     if(Radio251134.this.blinkTimer != null) {
                        Radio251134.this.blinkTimer.start();
                     }
                     break;
                  default:
                     break;
               }

               // Rows are redrawn after every state change so their playing or paused indicators
               // follow.
               adapter = Radio251134.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
               // The position is used both as seek bar progress and, formatted, as the readout; a
               // missing extra counts as 0.
               if(Radio251134.this.seekBar != null) {
                  int seekPosition = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                  Radio251134.this.seekBar.setProgress(seekPosition);
                  Radio251134.this.setTimeText(TimeFormatter.format(seekPosition));
               } else {
                  int seekPosition = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                  Radio251134.this.setTimeText(TimeFormatter.format(seekPosition));
               }
            } else if("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               titleText = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
               // Empty or missing text becomes no_track. Non-empty text that arrives after the
               // player stopped is blanked, unless the title already shows no_track, so a stale
               // song name does not linger.
               if(titleText != null && titleText.length() != 0) {
                  if(Radio251134.this.audioService != null && Radio251134.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio251134.this.statusText != null && !Radio251134.this.statusText.equals(Radio251134.this.getString(R.string.no_track))) {
                     titleText = "";
                  }
               } else {
                  titleText = Radio251134.this.getString(R.string.no_track);
               }

               Radio251134.this.setTrackTitle(titleText);
            } else if("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {
               ;
            } else if("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
               // An error message, when present, replaces the title.
               titleText = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
               if(titleText != null) {
                  Radio251134.this.setTrackTitle(titleText);
               }
            }

         }
      }
   }

   /**
    * This handles results from the playlist manager service. LOADED and EXPANDED both adopt the
    * manager's playlist with this activity's order and repeat mode. NOT_LOADED starts an expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService;
         if("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist is replaced: the service takes the new list only if it
            // has none or holds the same playlist as the old one. Repeat mode and order are also
            // read from the old playlist here, so the user's choices carry over to the loaded one.
            updateService = Radio251134.this.audioService != null && (Radio251134.this.audioService.getPlaylist() == null || Radio251134.this.audioService.getPlaylist().isSamePlaylist(Radio251134.this.playlist));
            Playlist.RepeatMode repeatMode = Radio251134.this.playlist != null ? Radio251134.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.PlaylistOrder order = Radio251134.this.getPlaylistMode();
            Playlist loadedPlaylist = Radio251134_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Radio251134.this.playlist = loadedPlaylist;
               Radio251134.this.playlist.repeatMode = repeatMode;
               Radio251134.this.playlist.order = order;
               // The service gets the list first, keeping its current track, then the rows are
               // rebuilt, and a loaded list is saved back at once.
               Radio251134.this.syncServicePlaylist(Radio251134.this.playlist);
               Radio251134.this.refreshPlaylistView();
               Radio251134.this.savePlaylist();
               if(updateService) {
                  Radio251134.this.audioService.setPlaylist(Radio251134.this.playlist);
                  Radio251134.this.audioService.playerType = 3;
               }

               Radio251134.this.updatePlaybackUi();
               // A paused player resumes blinking after the swap.
               if(Radio251134.this.audioService != null && Radio251134.this.isPlaybackActive() && Radio251134.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio251134.this.blinkTimer != null) {
                  Radio251134.this.blinkTimer.start();
               }
            }
         } else if("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so a new one is expanded from the resources.
            Radio251134.this.expandPlaylist();
         } else if("com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            updateService = Radio251134.this.audioService != null && (Radio251134.this.audioService.getPlaylist() == null || Radio251134.this.audioService.getPlaylist().isSamePlaylist(Radio251134.this.playlist));
            Playlist.RepeatMode repeatMode = Radio251134.this.playlist != null ? Radio251134.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.PlaylistOrder order = Radio251134.this.getPlaylistMode();
            Playlist expandedPlaylist = Radio251134_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Radio251134.this.playlist = expandedPlaylist;
               Radio251134.this.playlist.repeatMode = repeatMode;
               Radio251134.this.playlist.order = order;
               Radio251134.this.syncServicePlaylist(Radio251134.this.playlist);
               Radio251134.this.refreshPlaylistView();
               if(updateService) {
                  Radio251134.this.audioService.setPlaylist(Radio251134.this.playlist);
                  Radio251134.this.audioService.playerType = 3;
               }
            }

            // The spinner stops even when the manager returned no playlist.
            Radio251134.this.stopRefreshSpinner();
         } else if(!"com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.caldelor.freemusic2019.Radio251134.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Radio251134.this.stopRefreshSpinner();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Receives the results of SetRingtoneService; both outcomes are accepted without any visible
    * reaction.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if("com.caldelor.freemusic2019.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }

   // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a bound service or a new list.
      if(this.audioService != null && newPlaylist != null) {
         Playlist oldPlaylist = this.audioService.getPlaylist();
         if(oldPlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match ours, the new list is only handed over if it
            // is the same playlist as the service's. Its current index is then kept from the old
            // list if that index still points at the service's current item, or else searched in
            // the new list by item and then by uri. For example, an old index of -1 with the
            // playing item at row 5 of the new list selects 5.
            if(!oldPlaylist.matches(this.playlist)) {
               if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int newTrackIndex = oldPlaylist.getCurrentIndex();
               if(newTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     newTrackIndex = newPlaylist.indexOf(currentItem);
                     if(newTrackIndex == -1) {
                        newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     newTrackIndex = -1;
                  }
               }

               // An index that was not found (-1) leaves the new list's own current index alone.
               if(newPlaylist.isValidIndex(newTrackIndex)) {
                  newPlaylist.setCurrentIndex(newTrackIndex);
               }
            }

            // The new list inherits the player's state, which savePlayerState later persists.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * All buttons share one handler keyed by view id.
    */
   @Override
   public void onClick(View v) {
      if(v != null) {
         int viewId = v.getId();
         // Play hands this playlist to the service and starts it at the playlist's current index,
         // or 0 without a playlist. Nothing happens before the service is bound.
         if(viewId == R.id.play) {
            if(this.audioService == null) {
               return;
            }

            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
            playIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
            this.startService(playIntent);
            getEventName();
            this.getActivityTitleForAnalytics();
            return;
         }

         if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }

            return;
         }

         // With no service, a stop click falls through the remaining checks without effect.
         if (viewId == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return;
            }
         }

         // Previous and next go to the service when it plays this playlist; otherwise only the
         // playlist cursor moves and the rows are redrawn, without starting playback. With no
         // playlist a toast says so.
         if(viewId == R.id.prev) {
            if(this.isPlaybackActive()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter next = this.recyclerView.getAdapter();
               if(next != null) {
                  next.notifyDataSetChanged();
               }

               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         if(viewId == R.id.next) {
            if(this.isPlaybackActive()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               return;
            }

            if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter prev = this.recyclerView.getAdapter();
               if(prev != null) {
                  prev.notifyDataSetChanged();
               }

               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

         // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
         if(viewId == R.id.indicator_shuffle) {
            if(this.getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
               this.setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

            return;
         }

         if(viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist it
            // starts from OFF.
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            default:
               return;
            }
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Shared preference file for shuffle and repeat modes; savePlayerState uses the activity's own
    * getPreferences file instead.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Order precedence: the shown playlist, then the service, then SEQUENTIAL.
    */
   private Playlist.PlaylistOrder getPlaylistMode() {
      Playlist.PlaylistOrder order = null;
      if(order == null) {
         if(this.playlist != null) {
            return this.playlist.order;
         }

         if(this.audioService != null) {
            return this.audioService.getPlaylistOrder();
         }

         order = Playlist.PlaylistOrder.SEQUENTIAL;
      }

      return order;
   }

   private void setPlaybackMode(Playlist.PlaylistOrder orderMode, String message) {
      // The mode is set on both the shown playlist and the service's, which may be the same
      // object, then persisted as PLAYLIST_MODE. A null or empty message skips the toast, which
      // the menu items rely on.
      if(this.playlist != null) {
         this.playlist.order = orderMode;
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.order = orderMode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", orderMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // Repeat mode goes through the service's setter, then onto the shown playlist, and is
      // persisted as REPEAT_MODE.
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   private void savePlayerState() {
      if(this.layoutManager != null) {
         // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
         int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstItem == -1) {
            firstItem = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if(prefsEd != null) {
               prefsEd.putInt("listIndex", firstItem);
               if(this.playlist != null) {
                  // commit writes synchronously, so the values are on disk before onPause returns.
                  prefsEd.putString("playerState", this.playlist.playerState.name());
                  prefsEd.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               prefsEd.commit();
            }
         }
      }

   }

   private void refreshPlaylistView() {
      if(this.recyclerView != null) {
         // The adapter is created once and later only given the new playlist, keeping the same
         // adapter instance on the view.
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio251134));
         } else {
            AudioListAdapter prefs = (AudioListAdapter)this.recyclerView.getAdapter();
            if(prefs != null) {
               prefs.setPlaylist(this.playlist);
            }
         }

         SharedPreferences prefs1 = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs1 != null) {
            // Restores the scroll position saved by savePlayerState, 0 the first time.
            int positionCurrentTrack = prefs1.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(positionCurrentTrack);
            }
         }

         // Auto-play only happens when both playlist and service are present; otherwise the
         // request waits for onServiceConnected. An explicit AutoPlayTrack beats playOnStart. A
         // track starts only if the player is stopped, or paused on a different playlist, so a
         // paused track of this list is not restarted; either way the request is consumed.
         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean equals = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped()) {
                  this.playTrack(this.autoPlayTrack);
               } else if(this.audioService.isPaused() && !equals) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
               this.playOnStart = false;
            } else {
               if(!this.playOnStart) {
                  return;
               }

               boolean prefs2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped()) {
                  this.playTrack(0);
               } else if(this.audioService.isPaused() && !prefs2) {
                  this.playTrack(0);
               }

               this.playOnStart = false;
            }
         }
      }

   }

   /**
    * A spinner requested before the menu existed starts here once the refresh item is found.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is pinned to the toolbar with its icon when enabled, otherwise removed.
      if(this.shareMenuVisible) {
         MenuItem cacheIcon = menu.findItem(R.id.share);
         if(cacheIcon != null) {
            cacheIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(cacheIcon != null) {
               cacheIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               cacheIcon.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Keeping refreshItem lets the spinner methods reach it, and a spinner requested earlier
      // starts now.
      if(this.refreshVisible) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      Playlist.PlaylistOrder newPlaylistMode;
      Playlist.RepeatMode newRepeatMode;
      String trackDescription;
      boolean handled = false;
      switch(itemId) {
      // This item only shows the no_current_track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Refresh saves the scroll state and re-expands the playlist from the resources; the spinner
      // runs until PLAYLIST_EXPANDED or an expansion error arrives.
      case R.id.refresh:
         this.savePlayerState();
         this.expandPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      // Shuffle menu items change the mode silently and, since handled stays false, are also
      // passed to super.
      case R.id.shuffle_mode_on:
         newPlaylistMode = Playlist.PlaylistOrder.SHUFFLE;
         this.setPlaybackMode(newPlaylistMode, null);
         break;
      case R.id.shuffle_mode_off:
         newPlaylistMode = Playlist.PlaylistOrder.SEQUENTIAL;
         this.setPlaybackMode(newPlaylistMode, null);
         break;
      // Repeat items do nothing here without a playlist and then go to super.
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            newRepeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(newRepeatMode, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(newRepeatMode, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(newRepeatMode, null);
            handled = true;
         }
         break;
      // Share text precedence: while the service is active, its now-playing text (unless empty or
      // no_track) plus the uri of a remote current item; otherwise the playlist's current item
      // through buildListeningText; if both give nothing, the station name. For example,
      // now-playing Song with remote uri u gives the listening_to text for Song, a space and u.
      case R.id.share:
         trackDescription = "";
         if(this.audioService != null && this.audioService.isActive()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               trackDescription = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(trackDescription.length() > 0) {
                  trackDescription = trackDescription + " ";
               }

               trackDescription = trackDescription + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem track = this.playlist.getCurrentItem();
            trackDescription = this.buildListeningText(track);
         }

         if(trackDescription.length() == 0) {
            trackDescription = this.getString(R.string.listening_to, StationInfo.getStationName(this, this.brandResId));
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", trackDescription);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
      }

      // Unhandled items fall back to super.
      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * False without the cache service or for a null or empty name; otherwise checks that a file
    * exists at the path the service gives for the name.
    */
   private boolean isCachedFile(String filename) {
      return this.cacheService == null?false:(filename != null && filename.length() > 0?(new File(this.cacheService.getPath(filename))).exists():false);
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions are ignored.
      if(position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position) {
      // Menu items carry the action in their group id and the row position in their item id, which
      // onContextItemSelected decodes. The info entry needs a real item, and the ringtone entry
      // also needs telephony.
      if(this.playlist != null) {
         if(!this.playlist.isValidIndex(position)) {
            return;
         }

         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The row position comes back as the item id; -1 is passed to super.
      int position = item.getItemId();
      if(position == -1) {
         return super.onContextItemSelected(item);
      } else {
         Intent sendIntent = null;
         switch(item.getGroupId()) {
         // Groups 1 to 3 start the sound flow: without write-settings permission the settings step
         // comes first, otherwise the storage step. The action id doubles as the permission
         // request code.
         case 1:
            if(this.ringtoneEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermission(1, position);
               } else {
                  this.requestSettingsPermission(1, position);
               }
            }
            return true;
         case 2:
            if(this.notificationEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermission(2, position);
               } else {
                  this.requestSettingsPermission(2, position);
               }
            }
            return true;
         case 3:
            if(this.alarmEnabled) {
               if(this.canWriteSettings()) {
                  this.requestStoragePermission(3, position);
               } else {
                  this.requestSettingsPermission(3, position);
               }
            }
            return true;
         // Share builds the same text as buildListeningText gives elsewhere, falling back to the
         // station name.
         case 4:
            if(this.shareEnabled) {
               if(this.playlist != null) {
                  AudioItem item1 = this.playlist.getItem(position);
                  if(item1 != null) {
                     String sendIntent1 = this.buildListeningText(item1);
                     if(sendIntent1.length() == 0) {
                        sendIntent1 = this.getString(R.string.listening_to, StationInfo.getStationName(this, this.brandResId));
                     }

                     sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", sendIntent1);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            return true;
         // Info only records the item and shows dialog 3; onPrepareDialog starts the lookup.
         case 6:
            if(this.playlist != null) {
               AudioItem withAutoPlay = this.playlist.getItem(position);
               if(withAutoPlay != null) {
                  withAutoPlay.type.isLiveStream();
                  this.pendingTrackItem = withAutoPlay;
                  this.showDialog(3);
               }
            }

            return true;
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         default:
            return super.onContextItemSelected(item);
         // Download-and-play: the cache service gets a PendingIntent that plays this row of this
         // playlist, carrying a second PendingIntent that asks the playlist manager to load the
         // saved playlist. Each PendingIntent takes a fresh request code from
         // NotificationIds.next, since equal codes with matching intents would reuse one
         // PendingIntent. Without a bound cache service the same request goes out as a DOWNLOAD
         // intent.
         case 11:
            if(this.playlist != null) {
               AudioItem downloadItem = this.playlist.getItem(position);
               if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                  int requestCode = NotificationIds.next();
                  Playlist currentPlaylist = this.playlist;
                  String pendingLoadIntent = downloadItem.title;
                  Intent onAHNewTrackLoadedHook = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", null, this, AudioService.class);
                  onAHNewTrackLoadedHook.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", position);
                  onAHNewTrackLoadedHook.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                  if(currentPlaylist != null) {
                     onAHNewTrackLoadedHook.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  onAHNewTrackLoadedHook.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", Radio251134_PlaylistManager.getActionPrefix());
                  if(pendingLoadIntent != null && !pendingLoadIntent.isEmpty()) {
                     onAHNewTrackLoadedHook.putExtra("com.caldelor.freemusic2019.extra.TITLE", pendingLoadIntent);
                  }

                  Intent loadIntent = Radio251134_PlaylistManager.createLoadIntent(this, "Radio251134_playlist.json");
                  PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                  onAHNewTrackLoadedHook.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT", pendingAutoPlayIntent);
                  PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, onAHNewTrackLoadedHook, 0);
                  if(autoPlayIntent != null) {
                     if(this.cacheService != null) {
                        this.cacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                     } else {
                        sendIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        sendIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", downloadItem.uri);
                        sendIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
                        sendIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        this.startService(sendIntent);
                     }

                     getEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }

                  return true;
               }
            }

            return true;
         // Download only, again skipping live streams and items that are not downloadable.
         case 12:
            if(this.playlist != null) {
               AudioItem downloadItem = this.playlist.getItem(position);
               if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                  if(this.cacheService != null) {
                     this.cacheService.downloadFile(downloadItem.uri);
                  } else {
                     sendIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     sendIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", downloadItem.uri);
                     sendIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                     this.startService(sendIntent);
                  }

                  return true;
               }
            }

            return true;
         // Cancelling needs the bound cache service; otherwise it does nothing.
         case 13:
            if(this.playlist != null && this.cacheService != null) {
               AudioItem cancelItem = this.playlist.getItem(position);
               if(cancelItem != null) {
                  this.cacheService.cancelDownload(cancelItem.uri);
                  return true;
               }
            }

            return true;
         // Both groups play the row.
         case 14:
         case 15:
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
            return true;
         // Pause and stop only act when the row is the service's current track of this same
         // playlist; auto-play is turned off first.
         case 16:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               sendIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(sendIntent);
               return true;
            }

            return true;
         case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoPlay(false);
               sendIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(sendIntent);
               return true;
            }

            return true;
         // Resetting progress stops playback if the row is current, then sets its saved progress
         // to 0; the rows redraw when anything changed.
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean changed = false;
               if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoPlay(false);
                  this.audioService.stopPlayback();
                  if(this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                  }

                  changed = true;
               } else if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                  changed = true;
               }

               if(changed) {
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }

            return true;
         // Deleting a cached copy goes through the bound service or, without it, a DELETE intent.
         case 19:
            if(this.playlist != null) {
               AudioItem deleteItem = this.playlist.getItem(position);
               if(deleteItem != null) {
                  if(this.cacheService != null) {
                     this.cacheService.deleteCached(deleteItem.uri);
                  } else {
                     sendIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     sendIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", deleteItem.uri);
                     this.startService(sendIntent);
                  }

                  return true;
               }
            }

            return true;
         }
      }
   }

   /**
    * Puts an empty expander playlist into the manager as the current one, then asks the manager to
    * fill it from the four resource arrays and save it as Radio251134_playlist.json. The result
    * returns as PLAYLIST_EXPANDED or an ERROR broadcast, which stop the spinner started here.
    */
   private void expandPlaylist() {
      Intent broadcastIntent = new Intent("com.caldelor.freemusic2019.Radio251134.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio251134_PlaylistManager.class);
      Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
      ex.path = "Radio251134/radio_playlist_901450_650169_251134";
      ex.source = Playlist.PlaylistSource.AUTOMATIC;
      ex.order = this.getPlaylistMode();
      ex.repeatMode = Playlist.RepeatMode.OFF;
      ex.ownerClassName = this.getClass().getName();
      Radio251134_PlaylistManager.setCurrentPlaylist(ex.build());
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251134_track_files);
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251134_track_titles);
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251134_track_descriptions);
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251134_track_types);
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251134_playlist.json");
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(broadcastIntent);
      this.startRefreshSpinner();
   }

   /**
    * Asks the manager to load Radio251134_playlist.json with the given age limit; the answer
    * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent broadcastIntent = new Intent("com.caldelor.freemusic2019.Radio251134.PlaylistManager.action.LOAD", null, this, Radio251134_PlaylistManager.class);
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251134_playlist.json");
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      this.startService(broadcastIntent);
   }

   /**
    * The playlist travels through the manager's static setCurrentPlaylist, set before the service
    * starts, while the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent broadcastIntent = new Intent("com.caldelor.freemusic2019.Radio251134.PlaylistManager.action.SAVE", null, this, Radio251134_PlaylistManager.class);
      broadcastIntent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251134_playlist.json");
      Radio251134_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(broadcastIntent);
   }

   /**
    * Sets the index on the playlist first, then reads the item through the adapter; both the
    * adapter item and the bound service are needed to start playback.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(trackIndex);
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         serviceIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
         this.startService(serviceIntent);
         // Clearing titleView makes the next update show the new now-playing text.
         this.titleView = null;
         // If the service is not bound yet, binding with the play intent lets onServiceConnected
         // refresh the controls; otherwise they are refreshed right away.
         if(!this.serviceBound) {
            this.serviceStarted = true;
            this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlaybackUi();
         }
      }

   }

   /**
    * Controls follow the service only while it plays this playlist. The title is rewritten only
    * when titleView is null, the time shows the position or 0:00, and while playing one progress
    * tick is scheduled a second ahead after removing any tick pending on the time view.
    */
   private void updatePlaybackUi() {
      if(this.audioService != null) {
         if(!this.isPlaybackActive()) {
            return;
         }

         if(this.audioService.isActive()) {
            if(this.titleView == null) {
               this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            if(position != -1) {
               this.setTimeText(TimeFormatter.format(position));
            } else {
               this.setTimeText("0:00");
            }

            if(this.audioService.isPlaying() && this.currentTimeView != null) {
               this.currentTimeView.removeCallbacks(this.progressUpdater);
               this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updatePlayButtons(this.audioService.isPlaying());
      }

   }

   /**
    * True only when the service is bound, a playlist exists and the service holds the same
    * playlist.
    */
   private boolean isPlaybackActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   private void updatePlayButtons(boolean playing) {
      // Pause shows only while playing this playlist; in every other case play shows.
      boolean ready = playing && this.isPlaybackActive();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(ready) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(ready) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private void setTimeText(String timeText) {
      // The view is looked up on first use and cached; a missing view silently drops the text.
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(timeText);
      }

   }

   private void setTrackTitle(String title) {
      // statusText is stored even when no title view exists, so it can be saved and restored
      // later.
      this.statusText = title;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(title);
      }

   }

   private void showToast(String if_isforeground) {
      if(if_isforeground != null && if_isforeground.length() > 0) {
         // A single Toast is created lazily and reused; empty messages are skipped.
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(if_isforeground);
            this.toast.show();
         }
      }

   }

   /**
    * For example, title "Song", artist "A" and album "B" give "Song (A, B)", and a link item then
    * gets its uri after a space. An item without a title uses its uri alone. The result is
    * wrapped in the listening_to string, or empty when the subject is empty.
    */
   private String buildListeningText(AudioItem item) {
      String subject = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Artist, album and year join in that order with comma separators inside one pair of
            // parentheses, skipping missing ones: album B and year 1999 alone give Song (B, 1999),
            // and year alone gives Song (1999).
            if(haveArtist || haveAlbum || haveYear) {
               title = title + " (";
               if(haveArtist) {
                  title = title + artist;
                  if(haveAlbum) {
                     title = title + ", " + album;
                  }

                  if(haveYear) {
                     title = title + ", " + year;
                  }
               } else {
                  if(haveAlbum) {
                     title = title + album;
                     if(haveYear) {
                        title = title + ", " + year;
                     }
                  } else if(haveYear) {
                     title = title + year;
                  }
               }

               title = title + ")";
            }

            // Remote items append their uri, so the shared text carries a link.
            if(item.isRemote()) {
               if(title.length() > 0) {
                  title = title + " ";
               }

               title = title + item.uri;
            }

            subject = title;
         } else {
            // Without a title the uri alone is the subject; with neither, the result is empty and
            // callers substitute the station name.
            String linkUrl = item.uri;
            if(linkUrl != null && linkUrl.length() > 0) {
               subject = item.uri;
            }
         }
      }

      return subject.length() > 0 ? this.getString(R.string.listening_to, subject) : "";
   }

   private void startRefreshSpinner() {
      // Without a menu item yet, the request is remembered in refreshSpinning and replayed by
      // onCreateOptionsMenu.
      if(this.refreshItem != null) {
         MenuItemCompat.expandActionView(this.refreshItem);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   private void stopRefreshSpinner() {
      // Stopping always clears the pending request, even before the menu exists.
      if(this.refreshItem != null) {
         MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshSpinning = false;
   }

   /**
    * The action and track position are stored first, because the user leaves for the system
    * settings screen and onActivityResult needs both to carry on. Any outcome other than
    * BUTTON_POSITIVE, including cancel, clears the pending pair.
    */
   private void requestSettingsPermission(final int requestId, final int itemNumber) {
      this.pendingRequestCode = requestId;
      this.pendingRingtoneType = itemNumber;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               // The package uri opens the settings page for this app; the result comes back to
               // onActivityResult with code 50.
               intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
               Radio251134.this.startActivityForResult(intent, 50);
               break;
            case DialogInterface.BUTTON_NEGATIVE:
               Radio251134.this.pendingRequestCode = -1;
               Radio251134.this.pendingRingtoneType = -1;
               break;
            default:
               Radio251134.this.pendingRequestCode = -1;
               Radio251134.this.pendingRingtoneType = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio251134.this.pendingRequestCode = -1;
            Radio251134.this.pendingRingtoneType = -1;
         }
      });
   }

   /**
    * This is the second step of setting a sound and needs WRITE_EXTERNAL_STORAGE. When already
    * granted, it acts at once and clears the pending pair. Otherwise the
    * action id 1 to 3 is the request code, which onRequestPermissionsResult maps back, and the
    * pending position must survive until then.
    */
   private void requestStoragePermission(int requestId, int itemNumber) {
      this.pendingRequestCode = requestId;
      this.pendingRingtoneType = itemNumber;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
         switch(requestId) {
         case 1:
            this.setAsRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
            break;
         // Action 3 maps to TYPE_ALARM; passing 3 itself would make getRingtoneTypeName throw.
         case 3:
            this.setAsRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
         }

         this.pendingRequestCode = -1;
         this.pendingRingtoneType = -1;
      } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
         this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio251134.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio251134.this.pendingRequestCode);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  Radio251134.this.pendingRequestCode = -1;
                  Radio251134.this.pendingRingtoneType = -1;
                  break;
               default:
                  Radio251134.this.pendingRequestCode = -1;
                  Radio251134.this.pendingRingtoneType = -1;
               }

            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Radio251134.this.pendingRequestCode = -1;
               Radio251134.this.pendingRingtoneType = -1;
            }
         });
      } else {
         // Otherwise the permission is requested directly; onRequestPermissionsResult continues
         // with the pending position.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
      }

   }

   /**
    * item is a playlist position, and ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM, since the error toasts go through getRingtoneTypeName. The method requires
    * external storage to be mounted and refuses live streams. TYPE_RINGTONE is also refused on
    * devices without telephony.
    */
   private void setAsRingtone(int item, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem selectedItem = null;
            if(this.playlist.isValidIndex(item)) {
               selectedItem = this.playlist.getItem(item);
            }

            if(selectedItem != null) {
               if(selectedItem.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                  // type; its outcome comes back as a local broadcast to SetRingtoneReceiver.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   private boolean canWriteSettings() {
      // Below Build.VERSION_CODES.M there is no separate write-settings permission, so this is
      // always true there.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument;
    * dismissing with back or outside goes to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okHandler).setNegativeButton(android.R.string.cancel, okHandler).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * A missing TelephonyManager counts as having telephony, so the ringtone
    * option is then offered.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      return tm == null?true:tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * This accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; 3 and anything else throw
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int nameId;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         nameId = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_ALARM:
         nameId = R.string.alarm_sound;
      }

      return this.getString(nameId);
   }

   /**
    * Always yields radio_event.
    */
   private static String getEventName() {
      String prefix = "Radio".toLowerCase();
      return prefix + "_event";
   }

   /**
    * hex -1 means no swatch colour, which leaves the control bar background as it is; the contrast
    * colour still goes to applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int hex, int contrastColor) {
      if(hex != -1) {
         this.toolbarColor = hex;
         LinearLayout mcl = (LinearLayout)this.findViewById(R.id.music_controls);
         if(mcl != null) {
            mcl.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(contrastColor);
   }

   private void applyToolbarColors(int textColor) {
      // -1 takes the primary colour of the toolbar theme; if the theme attribute resolves to 0,
      // accentColor keeps its previous value.
      if(textColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            this.accentColor = textColor;
         }
      } else {
         this.accentColor = textColor;
      }

      // tintColor defaults to accentColor and, when a toolbar theme exists, takes that theme's
      // accent colour with accentColor as fallback.
      this.tintColor = this.accentColor;
      int toolbarTheme1 = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
      if(toolbarTheme1 != 0) {
         this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme1), this.accentColor);
      }

      // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
      // replaces its colour; the title and time texts take the same colour.
      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.accentColor);
      }

      TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
      if(currentTimeView != null) {
         currentTimeView.setTextColor(this.accentColor);
      }

      ImageView stopView = (ImageView)this.findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Fields start with -1 meaning not set for the station id, pending request, rotation and
    * auto-play track; the service connections, blink timer and progress ticker are built here, so
    * they exist before onStart binds.
    */
   public Radio251134() {
      this.brandResId = -1;
      this.pendingRequestCode = -1;
      this.pendingRingtoneType = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.accentColor = -536870913;
      this.tintColor = -536870913;
      this.serviceBound = false;
      this.serviceStarted = false;
      this.ringtoneEnabled = false;
      this.notificationEnabled = false;
      this.alarmEnabled = false;
      this.shareEnabled = true;
      this.shareMenuVisible = true;
      this.blinkVisible = false;
      this.uiHandler = new Handler();
      this.rotationIndex = -1;
      this.autoPlayTrack = -1;
      // On connect the service reference comes from the binder. If the service already holds a
      // non-empty copy of the same playlist, that instance replaces ours so both share one current
      // index; if it holds none or an empty one, ours is handed over; a different non-empty
      // playlist is left in place. A pending auto-play request then starts its track, else
      // playOnStart starts track 0.
      this.playbackConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio251134.this.audioService = (AudioService)binder.serviceReference.get();
            Radio251134.this.serviceBound = true;
            Radio251134.this.updatePlaybackUi();
            // A paused player of this playlist resumes blinking.
            if(Radio251134.this.audioService != null && Radio251134.this.isPlaybackActive() && Radio251134.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio251134.this.blinkTimer != null) {
               Radio251134.this.blinkTimer.start();
            }

            if(Radio251134.this.playlist != null && Radio251134.this.audioService != null) {
               Playlist oldPlaylist = Radio251134.this.audioService.getPlaylist();
               if(oldPlaylist != null && oldPlaylist.size() != 0) {
                  if(Radio251134.this.playlist.isSamePlaylist(oldPlaylist)) {
                     Radio251134.this.playlist = oldPlaylist;
                     Radio251134.this.audioService.playerType = 3;
                     Radio251134.this.audioService.setAutoPlay(false);
                     AudioListAdapter listAdapter = (AudioListAdapter)Radio251134.this.recyclerView.getAdapter();
                     if(listAdapter != null) {
                        listAdapter.setPlaylist(oldPlaylist);
                     }
                  }
               } else {
                  Radio251134.this.audioService.setPlaylist(Radio251134.this.playlist);
                  Radio251134.this.audioService.playerType = 3;
                  Radio251134.this.audioService.setAutoPlay(false);
               }

               if(Radio251134.this.autoPlayTrack >= 0) {
                  Radio251134.this.playTrack(Radio251134.this.autoPlayTrack);
                  Radio251134.this.autoPlayTrack = -1;
                  Radio251134.this.playOnStart = false;
               } else if(Radio251134.this.playOnStart) {
                  Radio251134.this.playTrack(0);
                  Radio251134.this.playOnStart = false;
               }

            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps the last reference until onDestroy.
            Radio251134.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio251134.this.cacheService = (AudioCacheService)binder.serviceReference.get();
            Radio251134.this.cacheBound = true;
            // The shared cache file is selected first, then mergeCacheFile is given this
            // activity's own cache file.
            Radio251134.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio251134.this.cacheService.mergeCacheFile("Radio251134_cache.dat");
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Radio251134.this.cacheBound = false;
            Radio251134.this.progressTask = null;
         }
      };
      // Each tick flips the time view between visible and invisible; blinkVisible starts false, so
      // the first tick hides it.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if(Radio251134.this.currentTimeView != null) {
               int visibility;
               if(Radio251134.this.blinkVisible) {
                  visibility = View.VISIBLE;
               } else {
                  visibility = View.INVISIBLE;
               }

               Radio251134.this.currentTimeView.setVisibility(visibility);
               Radio251134.this.blinkVisible = !Radio251134.this.blinkVisible;
            }

         }
      });
      // Refreshes the position once and reschedules itself a second later only while the service
      // is playing, on the seek bar when there is one and otherwise on the time view. A position
      // of -1 shows 0:00 and is passed to the seek bar as well.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
               int position = audioService.getPosition();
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
            } else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               } else {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  currentTimeView.postDelayed(progressUpdater, 1000L);
               }
            }

         }
      };
   }
}
