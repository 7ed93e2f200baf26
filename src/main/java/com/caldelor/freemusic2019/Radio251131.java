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
 * The radio screen's playlist is either built from resources or loaded and expanded by
 * Radio251131_PlaylistManager. It binds AudioService and registers local receivers in onStart, and
 * undoes both in onStop.
 */
public class Radio251131 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.OnTrackMenuListener {

    private static boolean debugEnabled = true;

    // Activity helper
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Resource identifier of the app name
    int appNameId = -1;

    // Handle to the broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Receiver for broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for broadcasts from the set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for broadcasts from the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Listener tied to the audio cache service, cleared when it disconnects
    private CacheHandle audioCacheListener;

    // Currently pending permission request type
    private int pendingPermissionType = -1;

    // Currently pending track number for file service
    private int pendingTrackIndex = -1;

    // Current player type
    private PlayerType playerType = PlayerType.STREAM;

    // Current playlist
    private Playlist playlist;

    // Toast that we can reuse
    private Toast toast = null;

    // Graphics state
    private int toolbarColor;
    /**
     * Alpha 0xdf is 223 of 255, about 87% opaque white. This is used until a theme or swatch color
     * replaces it.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    // Flag for whether we are bound to AudioService
    private boolean serviceBound = false;
    // Flag for whether we have requested binding from AudioService
    private boolean serviceBindRequested = false;

    // Flags for the context menu entries
    private boolean ringtoneAllowed = false;
    /**
     * The notification and alarm entries start false, so they never appear in the context menu
     * unless these flags are set. Share starts true.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Flag for whether we should show the share action
    private boolean showShareAction = true;

    // Handle to the audio service
    private AudioService audioService;

    // Handle to the cache service
    private AudioCacheService audioCacheService;

    // Flag for whether we are bound to AudioCacheService
    private boolean cacheServiceBound;

    // Task that runs the sync of service cache state with the UI cache state
    private CacheSyncTask cacheSyncTask;

    // Stream player views
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Handle on the track info dialog views
    private View trackInfoView;

    // Track info for the current selected track
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track pending on downloading the metadata URL
    AudioItem pendingTrackItem;

    // Pending task, if any
    TrackInfoTask pendingTask;

    // Last bad HTML we downloaded
    volatile String lastBadHtml;

    // Flag for whether the playlist can be expanded under certain conditions
    private boolean playlistExpandable;

    // Flag for whether autoplay is pending
    private boolean autoPlayPending;

    // Flag for whether we are retaining instance on screen rotate, etc.
    private boolean retainingInstance;

    // Handle to the recycler view and its layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the menu is built, and also when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flags for when we are in the middle of refreshing the playlist
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    // Flag for whether we are showing the track info dialog
    boolean showingTrackInfo;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251131_activity_title);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle results from permission request dialogs
     *
     * @param requestCode Request code constant
     * @param permissions Array of requested permissions
     * @param grantResults Result array for each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Process the permission request result
        switch(requestCode) {
            // grantResults can be empty when the prompt is interrupted, so the length is checked
            // before reading element 0. The pending type and index are cleared after every result,
            // granted or not.
            case REQUEST_WRITE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // We no longer have a pending permission request
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handle the return from the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen in
        // requestWriteSettingsPermission. The grant is re-checked with canWriteSettings instead of
        // relying on resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values are -1 if the explanation dialog was declined or cancelled, and then
                // nothing continues.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle when the back or up buttons are pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle for the connection to the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which can be null if the service has
            // already gone. The null checks below depend on this.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Restore the title
            updatePlaybackUi();

            // Start the time blink
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Update the playlist we are playing, if necessary
            if (playlist != null && audioService != null) {
                // Get the service playlist
                Playlist serviceList = audioService.getPlaylist();

                // Update the playlist in the audio service
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)){
                    // Use the list in the service
                    playlist = serviceList;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the list
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Immediately begin playback from the selected track, if appropriate
                if (autoPlayTrackIndex >= 0) {
                    // Play it!
                    playTrack(autoPlayTrackIndex);

                    // Clear the index and flags
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Handle for the connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Set up the cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio251131_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The listener belongs to the service instance that just went away, so it is dropped
            // with it.
            cacheServiceBound = false;
            audioCacheListener = null;
        }
    };

    /**
     * Handle creation of the activity, including extraction of
     * data from the intent that started us
     *
     * @param savedInstanceState Data from the saved state, null if no saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Do the base action
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Radio251131_activity_title);

        // Inflate the stream UI
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Set up input controls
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

        // Fetch the RecyclerView from the UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set the RecyclerView to not change its size
        recyclerView.setHasFixedSize(true);

        // Create the layout manager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);

        // Assign the layout manager for the RecyclerView
        recyclerView.setLayoutManager(layoutManager);

        // Get the name of the app from string resources if possible
        if (appNameId == -1) appNameId = StationInfo.getStationId(this);

        // Flag for whether we were showing the track info dialog
        boolean showingTrackInfoDialog = false;

        // Handle the arguments
        if (savedInstanceState != null) {
            // Restore if we were showing the track info dialog or not
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the HTML for bad (or no) metadata
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore any track pending on metadata download
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) showingTrackInfoDialog = true;

            // Restore any loaded track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the track title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Flag for whether the refresh animation should start when the action is ready
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Get flag for whether we need a refresh action
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Flag for whether the list is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle intents meant to trigger immediate play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. onServiceConnected and refreshPlaylistView only play when this
            // is 0 or more.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never requested on create; only the explicit intent index can
        // start playback.
        autoPlayPending = false;

        // Load from stored JSON if we have it, or just build it now
        if (!Radio251131_PlaylistManager.isLoadingOrExpanding(this)) {
            // Flag for whether the list is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio251131_track_types, R.array.Radio251131_track_files);

            if (playlistExpandable) {
                // Set refresh action button so user can trigger
                needRefreshAction = true;

                // Get a maximum age for the saved playlist
                long maxAge;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A maximum age of 0 is passed when
                // the track info dialog was open or its data was being fetched at save time.
                if (showingTrackInfo || showingTrackInfoDialog) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                // Load the playlist
                loadPlaylist(maxAge);
            } else {
                // Create playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This playlist id must match the one used in expandPlaylist. isSamePlaylist compares
                // ids to decide whether the service is playing this screen's list, so a mismatch
                // would make every playback check fail.
                expander.path = "Radio251131/radio_playlist_901450_650169_251131";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio251131_track_files,
                        R.array.Radio251131_track_titles, R.array.Radio251131_track_descriptions,
                        R.array.Radio251131_track_types);
                // Source, order, repeat mode and class name are set to the same values as in
                // expandPlaylist, so built and expanded lists behave alike.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Flag whether we have an expandable list
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio251131_track_types, R.array.Radio251131_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Set the progress animation flag
            if (Radio251131_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the controls to change the volume with the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up for an ad at the bottom, if allowed
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track the current screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Set a default toolbar color
        applyToolbarTheme(-1);
    }

    /** Create any dialogs needed when starting the activity
     *
     * @param id ID of the dialog to be created
     * @return Dialog that was created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The dialog is built once per id until removeDialog is called. onPrepareDialog fills
            // in the fields each time it is shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Build the dialog
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Build the dialog alert
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear the track info flag
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dialog was canceled
                                showingTrackInfo = false;
                            }
                        });

                // Complete building the dialog
                dialog = builder.create();
                break;
            case DIALOG_BUSY_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also drops pendingTrackItem. Otherwise onSaveInstanceState
                        // would save it and recreation would reopen the busy dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            // Close the dialog if possible
                            removeDialog(DIALOG_BUSY_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Delegate to the base class implementation
                dialog = super.onCreateDialog(id);
                break;
        }

        // We are done
        return dialog;
    }

    /**
     * Handle creation of the options menu for this activity
     *
     * @param menu Menu to be created
     * @return true to display the menu, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the menu inflater
        MenuInflater inflater = getMenuInflater();

        // Build the menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action, if allowed
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction((MenuItem.SHOW_AS_ACTION_ALWAYS));
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh action, if needed
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Build the menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle final destruction of the activity
     */
    @Override
    protected void onDestroy() {
        // Check for pending task and interrupt it
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        // Do the inherited action
        super.onDestroy();
    }

    /**
     * Handle a selection of an options menu entry
     *
     * @param item Menu item that is selected.
     * @return true if successful, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process the item
        boolean done;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    // We are done
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    // We are done
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    // We are done
                    done = true;
                } else {
                    done = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);

                // Let the base class see it too
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);

                // Let the base class see it too
                done = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Mark as done
                done = true;
                break;
            case R.id.refresh:
                // Save the current play state
                savePlaybackState();

                // Expand the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                // Mark as done
                done = true;
                break;
            case R.id.share:
                // Prepare the share text
                String shareText = "";

                // - First add the current track
                final String appendText = " ";

                // While the service is active, the share text is built from its now-playing text,
                // excluding the no-track placeholder. For remote items the stream URI is added
                // after one space, giving "<listening text> <uri>".
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // Check for current stream and add the URI if we have it
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += appendText;
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Use default text if we don't have a message to send yet
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationInfo.getStationName(this, appNameId));
                }

                // Put the text into the intent extra
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                // We are done
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent to the service class, not as a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                // We are done
                done = true;
                break;
            default:
                // Do not mark as done
                done = false;
                break;
        }

        // Let the base class continue if not done
        if (!done) {
            // Delegate to the base class implementation
            return super.onOptionsItemSelected(item) || done;
        } else {
            // Mark the event as processed
            return true;
        }
    }

    /**
     * Save the playback state when pausing
     */
    @Override
    protected void onPause() {
        // Do the base action
        super.onPause();

        // Save the playback state, if any
        savePlaybackState();

        // Flag that we are not retaining the instance
        retainingInstance = false;
    }

    /**
     *
     * @param id ID of the dialog to be prepared
     * @param dialog Dialog that is to be prepared
     *
     * @see #onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Do the parent class action
        super.onPrepareDialog(id, dialog);

        // Populate the dialog already created
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, line and text are shown only when its value is
                // non-empty, and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Fill in the track info
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // IF there is an artist, show it
                    View sectionHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // If there is an album, show it
                    sectionHeader = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // If there is a year, show it
                    sectionHeader = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // If there is Shoutcast listener info, show it
                    sectionHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // If there is a description, show it
                    sectionHeader = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.VISIBLE);
                        if (sectionLine != null) sectionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Set the scrolling
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll to the saved position
                                final ScrollView v = scrollView;
                                // Scrolling is posted because the text is not laid out yet while
                                // the dialog is being prepared, and a scroll before layout is
                                // lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        v.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeader != null) sectionHeader.setVisibility(View.GONE);
                        if (sectionLine != null) sectionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_BUSY_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // Live streams are fetched by URL, except when the URL is the one remembered
                    // in lastBadHtml. Such a URL skips straight to the info without listener
                    // stats.
                    if (item.type.isLiveStream()) {
                        // For streams, an URL is used
                        if (isNewInfoUrl(item.uri)) {
                            pendingTrackItem = item;
                            FileCallbacks.ResultListener listener = new Radio251131_TrackInfoDownloadListener(this, item);

                            // Fetch the info
                            FileCallbacks task = new FileCallbacks(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Radio251131_TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            // Get the input stream and load the metadata from it
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Build the asset path elements
                                String fileName = item.uri;
                                // Asset items may live in the playlist folder: folder "music" and
                                // uri "a.mp3" open "music/a.mp3". A null or empty folder opens the
                                // uri as given.
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    folderName = folderName + '/';
                                    fileName = folderName + fileName;
                                }

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show the track without stream info
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Try stream info now
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing is pending, for example after the fetch was cancelled, so the busy
                    // dialog is removed. The removal is posted so it runs after showDialog has
                    // finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_BUSY_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Prepare an options menu for this activity
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Do the inherited action
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh the playlist when coming back to the activity
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. A list the manager left EXPANDED is
        // expanded again, and a SAVED one is reloaded if under a day old (86400000 ms). Any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio251131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Restore the saved state
     *
     * @param savedInstanceState Data from the saved state for this activity
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore the saved state
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Finalize any resumption work of activity
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flag whether we are retaining the instance, for UI notifications
     *
     * @return Currently retained object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that we are retaining the instance
        retainingInstance = true;

        // Do the parent call
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Store the user selection into the save state so it can
     * be restored on recreation
     *
     * @param outState Saved state bundle for storing the data
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Do the parent actions
        super.onSaveInstanceState(outState);

        // Save any pending track item
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the last bad HTML
        outState.putString("LastBad7Html", lastBadHtml);

        // Save if we are showing the track details
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the state of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // Get and save the scroll position
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store the playlist refresh status flag
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        // Store the refresh action enabled state
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Store the playlist expandable flag
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Store the track title text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Do the inherited processing
        super.onStart();

        // Get the option for what to play
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if not already bound
        if (!serviceBound && !serviceBindRequested) {
            // Flag that we have connection requested
            serviceBindRequested = true;

            // Bind to and/or create the audio player service
            Intent intent = new Intent("com.caldelor.freemusic2019.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 is sent with every request this screen makes, and
            // audioService.playerType is set to 3 as well; the values must agree.
            intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set our broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.broadcast.STATE_CHANGED");

            // Add other entries to the intent filter
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.caldelor.freemusic2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Build the receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set our ringtone broadcast receiver
        if (setRingtoneReceiver == null) {
            // Build an intent filter
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_SET");

            // Add other entries to the intent filter
            intentFilter.addAction("com.caldelor.freemusic2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Build the receiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null){
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set our playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            // Build an intent filter
            IntentFilter intentFilter = new IntentFilter("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // Add other entries to the intent filter
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Build the receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null){
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update any state (new list may exist)
        updatePlaybackUi();
    }

    /**
     * Save the current playback state for this activity
     */
    private void savePlaybackState() {
        // The first fully visible row is stored. When no row is fully visible, for example with an
        // empty list, NO_POSITION is replaced by 0.
        if (layoutManager != null) {
            // Fetch the index of the first visible item
            int firstItemRow;
            int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemVisible != RecyclerView.NO_POSITION) {
                // Set it
                firstItemRow = firstItemVisible;
            } else {
                firstItemRow = 0;
            }

            // Record the current list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemRow);

                    // Save the state of the playlist
                    if (playlist != null) {
                        // Save whether we are playing or paused
                        editor.putString("playerState", playlist.playerState.name());

                        // Save the current position
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are already stored when onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Release services and receivers when stopping
     */
    @Override
    protected void onStop() {
        // Do the base action
        super.onStop();

        // Save the expanded playlist, unless the manager says otherwise
        if (playlistExpandable) {
            // Before the service is released, the in-memory expandable playlist is saved unless
            // the manager reports it is already saved.
            if (!Radio251131_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service and deregister our broadcast receivers
        if (serviceBound || serviceBindRequested) {
            // The bind flags are reset only after an actual unbind, so the next onStart binds
            // again.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null){
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null){
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null){
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // These views are looked up again lazily. Clearing trackTitleView also makes
        // updatePlaybackUi refresh the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop any refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        // Track the toolbar color
        if (backColor != -1) {
            toolbarColor = backColor;

            // Set the color for our music player toolbar
            LinearLayout appBarPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (appBarPlayer != null) {
                appBarPlayer.setBackgroundColor(toolbarColor);
            }
        }

        // Set the color for the player controls and text
        applyToolbarTheme(textColor);
    }

    /*
     * Do nothing on leaving the activity
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set the content view
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle a click on a list item
     *
     * @param position Index of the track that was clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for a track
     *
     * @param menu Context menu to fill in
     * @param position Index of the track
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id carries the position and the group id the action.
                // onContextItemSelected decodes both, so the two methods must agree.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, while the notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle a click of one of the listed button views
     *
     * @param v View that was clicked on the UI
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Move back to the previous song
                    if (playlist != null) {
                        playlist.previous();

                        // Tell the recycler view about any changes
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Move forward to the next song
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Tell the recycler view about any changes
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode on and off
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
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
    }

    /**
     * When a context menu item is selected
     *
     * @param item Menu item that is selected on the context menu
     * @return true if the item selection was handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Bail if no selected track
        int index = item.getItemId();
        // Context items carry the track position as their item id and the action as their group
        // id. The ids are set in onCreateTrackMenu: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An id of -1 means no track and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem playItem = playlist.getItem(index);
                if (playItem != null) {
                    playItem.type.isLiveStream();
                    pendingTrackItem = playItem;
                    showDialog(DIALOG_BUSY_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:   // Set as ringtone
                if (ringtoneAllowed) {
                    // Setting a sound takes two grants in turn. The first is the system
                    // write-settings switch, whose result arrives in onActivityResult with code
                    // 50. The second is storage permission, whose result arrives in
                    // onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE, index);
                    }
                    return true;
                }
                break;
            case 2:   // Set as notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_NOTIFY, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFY, index);
                    }
                    return true;
                }
                break;
            case 3:   // Set as alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM, index);
                    }
                    return true;
                }
                break;
            case 4:   // Share
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        // Get the selected track
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String shareText = buildNowPlayingText(trackItem);

                            // Use the default text if we don't have a message to send yet
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationInfo.getStationName(this, appNameId));
                            }

                            // Put the text into the intent extra
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Off we go to share the track!
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so the play intent and the nested
                        // playlist-load intent stay separate PendingIntents rather than matching
                        // one another.
                        int requestCode = NotificationIds.next();
                        Playlist list = playlist;
                        String name = trackItem.title;
                        Intent audioServiceIntent = new Intent("com.caldelor.freemusic2019.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            audioServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_ID", list.id);
                        }
                        audioServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_MANAGER_PREFIX", Radio251131_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            audioServiceIntent.putExtra("com.caldelor.freemusic2019.extra.TITLE", name);
                        }
                        // The load intent travels inside the play intent, so the service can
                        // reload this screen's saved playlist by file name when the download
                        // finishes and autoplay fires.
                        Intent playlistIntent = Radio251131_PlaylistManager.createLoadIntent(this, "Radio251131_playlist.json");
                        audioServiceIntent.putExtra("com.caldelor.freemusic2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0));
                        PendingIntent pendingMusicPlayerIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        if (pendingMusicPlayerIntent == null) {
                            // Alert user we failed to add the download and autoplay
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Cache the item, autoplay to pending intent when available
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, pendingMusicPlayerIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY_INTENT", pendingMusicPlayerIntent);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Cache file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queue the download right now
                            audioCacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.caldelor.freemusic2019.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Start playing the selected song
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause selected current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                // Stop selected current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Delete selected track from the cache, stopping it first if it is playing
                if (audioService != null && playlist != null) {
                    boolean canDelete = false;

                    // If the selected row is the track the service is currently on in this same
                    // list, the player is released before the cache entry is removed. Otherwise
                    // only the cache entry is removed, and only when the cache service is bound.
                    boolean positionOkay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (positionOkay) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        canDelete = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        canDelete = true;
                    }

                    // Tell the recycler view about any changes
                    if (canDelete) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.caldelor.freemusic2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.caldelor.freemusic2019.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Track the blink visibility flag
    private boolean blinkVisible = false;

    // Track the last title
    private String statusText;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

    // Screen rotation at creation
    private int screenRotation = -1;

    // Track playing controls
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time label, so the paused time blinks. blinkVisible holds the state
        // for the next tick.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Alternate each time
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // The position is in milliseconds, and -1 shows as 0:00. The updater posts itself again
        // every 1000 ms only while playing, so it stops by itself on pause or stop.
        public void run() {
            if (audioService != null) {
                int currentTime;
                if (seekBar != null) {
                    // Update
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    // Update each second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Update each second
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * @return Event name used for analytics
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Populate the UI with information about the current playing state
     */
    private void updatePlaybackUi() {
        // Update the title and progress state
        if (audioService != null && isPlayingPlaylist()) {
            // Get the current state
            if (audioService.isActive()) {
                // The title is only set when trackTitleView was cleared, which onStop and
                // playTrack do.
                if (trackTitleView == null) {
                    // Update the title
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get the progress
                final int progressMs = audioService.getPosition();

                // Show it
                if (progressMs != -1) {
                    setCurrentTimeText(TimeFormatter.format(progressMs));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Post a cyclic update
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update the control buttons
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Update the control buttons while playing or paused
     *
     * @param showPause -- true shows the pause button, false shows the play button
     */
    private void updateControlButtons(boolean showPause) {
        // Only show the pause if playing our playlist
        showPause = showPause && isPlayingPlaylist();

        // The pause button is shown only while this screen's own list is playing. Otherwise play
        // is shown.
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
     * Show the track title in the player
     *
     * @param trackTitle Song title text to display
     */
    private void setTrackTitle(final String trackTitle) {
        // Save
        statusText = trackTitle;

        // Set the view
        if (trackTitleView == null) {
            // statusText is saved even when the view is missing, so the title survives a rotation.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Show the current play time in the player
     *
     * @param text Time text to display
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Play audio from a track or stream
     *
     * @param trackIndex -- Index of track to play
     */
    private void playTrack(int trackIndex) {
        // The current index is set before the adapter lookup so the row highlight follows the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected track
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null;

        // Start playing the selected song
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.caldelor.freemusic2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes the next updatePlaybackUi refresh the title.
            trackTitleView = null;

            // Bind the player service if needed
            if (!serviceBound) {
                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // then refreshes the UI.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Just update the tracker UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * Set the selected track as ringtone, once the storage permission is granted
     *
     * @param permissionType Permission request type
     * @param trackIndex Index of track in playlist
     */
    private void setAsSoundWithPermission(int permissionType, int trackIndex) {
        // The request type and track are stored before any asynchronous prompt, because the
        // permission result callbacks only get the request code. Every exit path sets both back to
        // -1.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the pending type (1, 2 or 3), so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm apart.
                                    ActivityCompat.requestPermissions(Radio251131.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                } else {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale to show, the system prompt is requested directly, and the
            // outcome is handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Storage access is already granted, so the sound is set immediately and the pending
        // values are cleared.
        switch (permissionType) {
            case REQUEST_WRITE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFY:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow changing system settings
     *
     * @param permissionType Permission request type
     * @param trackIndex Index of track in playlist
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package, so the
                            // package name here must match the application id.
                            intent.setData(Uri.parse("package:com.caldelor.freemusic2019"));
                            // 50 must match the check in onActivityResult.
                            startActivityForResult(intent, 50);
                        } else {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Show a permission explanation with the same handler for both buttons
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both dialog buttons. Each caller's listener checks which ==
        // BUTTON_POSITIVE and treats anything else as a refusal.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Set the selected track as ringtone, notification sound or alarm
     *
     * @param trackIndex Index of track in playlist
     * @param ringtoneType Ringtone type constant
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage must be mounted. Live streams cannot become sounds, and a ringtone
            // also needs telephony. The service reports back through SetRingtoneReceiver
            // broadcasts.
            if (playlist != null) {
                // Get the selected item
                AudioItem item = null;
                // The index is checked before getItem, so an out-of-range value shows the "could
                // not get item" message.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.caldelor.freemusic2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't do this without access to the SD card
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist
     *
     * @param maxAge Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second case makes
        // this screen expand the list from resources.
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251131.PlaylistManager.action.LOAD", null,
                this, Radio251131_PlaylistManager.class);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251131_playlist.json");
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ask the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251131.PlaylistManager.action.SAVE", null,
                this, Radio251131_PlaylistManager.class);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME",
                "Radio251131_playlist.json");
        // The playlist is handed over in memory through the manager, not inside the intent, so it
        // must be set before the service starts.
        Radio251131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The user has chosen to refresh the playlist
     */
    private void expandPlaylist() {
        // Build an expansion job for the service
        Intent intent = new Intent("com.caldelor.freemusic2019.Radio251131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio251131_PlaylistManager.class);

        // Describe the playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same playlist id as in onCreate, so the expanded list is recognised as this screen's
        // list.
        expander.path = "Radio251131/radio_playlist_901450_650169_251131";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Hand the playlist to the manager
        Radio251131_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set the resources
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILES_RES_ID", R.array.Radio251131_track_files);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio251131_track_titles);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio251131_track_descriptions);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio251131_track_types);
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.FILENAME", "Radio251131_playlist.json");
        // The manager saves the list after expanding it, so the PLAYLIST_EXPANDED handler does not
        // save again. The refresh animation started next stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        intent.putExtra("com.caldelor.freemusic2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Queue up the job
        startService(intent);

        // Start any progress
        startRefreshAnimation();
    }

    /**
     * @return Playlist shuffle mode
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        if (order == null) {
            // Get the current mode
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
     * @return Our shared preferences object
     */
    private SharedPreferences getPrefs() {
        // These settings use a named file, separate from getPreferences, which holds only this
        // activity's list position.
        return getSharedPreferences("com.caldelor.freemusic2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Show the current playlist in the list view
     */
    private void refreshPlaylistView() {
        // Guard for null list view
        if (this.recyclerView == null) {
            return;
        }

        // Populate the view
        int index = -1;
        // The adapter is created once. Later calls only swap its playlist, which keeps the list's
        // scroll state.
        if (this.recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio251131);
            this.recyclerView.setAdapter(adapter);
        } else {
            // Update any data in the existing
            AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Restore the current list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved under "listIndex" by savePlaybackState, defaulting to
            // row 0.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing the position previously selected
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list.
            // Anything that is playing, or paused on this same list, is not interrupted. Either
            // way the request is cleared so it fires at most once.
            if (autoPlayTrackIndex >= 0) {
                // Get the current playlist
                boolean startPlaying = false;
                Playlist currentList = audioService.getPlaylist();
                boolean isCurrentList = playlist.isSamePlaylist(currentList);

                // Start playing if we are supposed to
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused()) {
                    if (!isCurrentList) {
                        startPlaying = true;
                    }
                }

                if (startPlaying) {
                    // Play immediately
                    playTrack(autoPlayTrackIndex);
                }

                // Clear the index and flags
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending){
                // Get the current playlist
                boolean startPlaying = false;
                Playlist currentList = audioService.getPlaylist();
                boolean isCurrentList = playlist.isSamePlaylist(currentList);

                // Start playing if we are supposed to
                if (audioService.isStopped()) {
                    startPlaying = true;
                } else if (audioService.isPaused()) {
                    if (!isCurrentList) {
                        startPlaying = true;
                    }
                }

                if (startPlaying) {
                    playTrack(0);
                }

                // Clear the flag
                autoPlayPending = false;
            }
        }
    }

    /**
     * Set repeat mode on UI and player
     *
     * @param repeatMode Mode to set repeat to
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            // Update the audio service
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the current repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Modes are stored by enum name, so renaming a constant makes values already saved
                // under the old name unreadable.
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show the message, if any
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set shuffle mode on UI and player
     *
     * @param order Order mode to set shuffle mode to
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String msg) {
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

        // Save the current shuffle state
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        // Show the message, if any
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Display a short message to the user as a toast
     *
     * @param msg String message to show
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A single toast is reused so quick taps replace the text instead of queuing messages.
            if (toast == null) {
                // Build the toast message
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Reset the text
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Replace toolbar colors on UI
     *
     * @param textColor Color for primary text on toolbar, -1 for the theme color
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarTheme(int textColor) {
        // Build the toolbar foreground colors
        if (textColor == -1) {
            // Fetch the text color from the toolbar theme
            int attrId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            // -1 means take the text color from the toolbar theme. If the attribute is missing
            // (0), primaryTint keeps its previous value.
            if (attrId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, attrId));
                primaryTint = textColor;
            }
        } else {
            // Save the primary text color
            primaryTint = textColor;
        }

        // Default to primary for secondary text and override it if we have that info
        secondaryTint = primaryTint;
        // The secondary color defaults to the primary one and is replaced only when the toolbar
        // theme resolves.
        int attrId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryTint = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, attrId), primaryTint);
        }

        // Set the button colors
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // The "Now Playing" text
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryTint);
        }

        // The playtime text
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryTint);
        }

        // Set the button colors
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
    }

    //*** Progress reporting helpers ***

    /**
     * Start the spinning progress in the action bar, or flag it for when the action is ready
     */
    private void startRefreshAnimation() {
        // Without the menu item the start is deferred through refreshAnimating, which
        // onCreateOptionsMenu checks.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Stop the spinning progress in the action bar
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // The flag is cleared even when no item exists, so a deferred start does not fire later.
        this.refreshAnimating = false;
    }

    // Checker for whether we have a phone capability
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as phone-capable, so only PHONE_TYPE_NONE hides
        // ringtone options.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Get the ringtone type name for messages
     *
     * @param type Ringtone manager type
     * @return Equivalent type name
     */
    private String getRingtoneTypeName(int type) {
        int typeName;
        switch (type) {
            // Only the three RingtoneManager types are accepted. Any other value throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
        }
        return getString(typeName);
    }

    /**
     * @param item The item to describe
     * @return Now playing text for sharing the item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text. With title "T", artist "A" and year "Y" the result is "T (A, Y)";
        // with only album "B" it is "T (B)". Remote items get " " and the URI appended. With no
        // title the URI alone is used, and with neither an empty string is returned.
        String resourceMessage = "";
        if (item != null) {
            String titleString = item.title;
            if (titleString != null && titleString.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = titleString + " (";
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
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    titleString = details + ")";
                }

                // Add the URI for remote items
                if (item.isRemote()) {
                    resourceMessage = (titleString.length() > 0 ? titleString + " " : titleString) + item.uri;
                } else {
                    resourceMessage = titleString;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    resourceMessage = item.uri;
                }
            }
        }

        return resourceMessage.length() > 0 ? getString(R.string.listening_to, resourceMessage) : "";
    }

    /**
     * @return True if we are playing a playlist, false otherwise
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check whether our app is allowed to set ringtones
     *
     * @return True if the app can set ringtones, false if not
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings grant is given at install, so it is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return True if the cached file exists on storage
     */
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name. Otherwise it checks
        // the file at the cache service's path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Give the service the new playlist, keeping the playing track selected
     *
     * @param newList Playlist to hand to the service
     */
    private void updateServicePlaylist(Playlist newList) {
        // Hands newList to the service without jumping playback. A service list that is neither
        // our current list nor the same id as newList belongs to another screen and is left
        // untouched. Otherwise the playing track is looked up again. Keep the service's current
        // index only if that slot still holds the item the service is playing. If not, search
        // newList first by item, then by URI. The index is applied only when newList.isValidIndex
        // accepts it, so -1 or out-of-range values leave newList's own index alone.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }

                    // Find the playing track in the new list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            trackIndex = newList.indexOf(currentServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Move the playlist to the proper index, if it exists
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // Update the player state from the service
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Update main activity on the progress of tasks the service is handling
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle events for our own playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            // Handle actions
            if ("com.caldelor.freemusic2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.caldelor.freemusic2019.extra.STATE");
                intent.getIntExtra("com.caldelor.freemusic2019.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant. valueOf
                // throws on null or on an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Carry out the state change
                switch (state) {
                    case Preparing:
                        // Update the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        // Stop the blink
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Set the progress bar to zero
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Update the UI
                        updatePlaybackUi();

                        updateControlButtons(true);

                        // Stop the blink
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControlButtons(false);

                        // Start the blink
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Reset the progress
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);

                        // Stop the blink
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Update the list record to the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caldelor.freemusic2019.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Update the time field
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Update the time field
                    int position = intent.getIntExtra("com.caldelor.freemusic2019.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.caldelor.freemusic2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text
                String nowPlayingText = intent.getStringExtra("com.caldelor.freemusic2019.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as the no-track message. While the service is stopped and
                // the title still shows something other than that message, new text is replaced by
                // an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Use no track message
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Decide whether or not to use the text
                    boolean allowNow = true;
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Check whether the playing title has been cleared
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            allowNow = false;
                        }
                    }

                    if (!allowNow) {
                        // Just clear the title
                        nowPlayingText = "";
                    }
                }

                // Show now playing
                setTrackTitle(nowPlayingText);
            } else if ("com.caldelor.freemusic2019.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if ("com.caldelor.freemusic2019.broadcast.ERROR".equals(action)) {
                // Show the error message
                String errorMessage = intent.getStringExtra("com.caldelor.freemusic2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts from the set ringtone service
     */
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
     * Update main activity on the progress of tasks the list manager is handling
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service has no list or is playing this one
                boolean alreadyPlaying = false;
                // The new list goes to the service only if the service has no list or is already
                // playing one with this id.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                // Get the playlist
                Playlist list = Radio251131_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again straight away. Expanded lists are not, because
                    // the manager was asked to save after expanding.
                    savePlaylist();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Start the blink if paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if we could not load it
                expandPlaylist();
            } else if ("com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service has no list or is playing this one
                boolean alreadyPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    alreadyPlaying = true;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                // Get the playlist
                Playlist list = Radio251131_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the refresh
                stopRefreshAnimation();
            } else if (!"com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.caldelor.freemusic2019.Radio251131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle errors
                String playlistStatus = intent.getStringExtra("com.caldelor.freemusic2019.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // STATUS must be the name of a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    /**
     * Sync the cache service state with the playlist
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio251131 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles the cache service's per-URI records with reality for every track in the
         * playlist. isCancelled() is checked on each pass so cancelling from onStop ends the loop
         * within one item. The result is true when any record was changed, and only then does
         * onPostExecute redraw the list.
         */
        @Override
        protected Object doInBackground(Object... args) {
            Playlist albumListing = activity.playlist;
            boolean changesFound = false;
            if (albumListing != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingAlbum = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Get the current track if the album is the one that is playing
                    AudioItem currentTrack = playingAlbum ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int num = activity.playlist.size();
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem citem = activity.audioCacheService.getCacheItem(uri);

                            // Check the cached file still exists
                            if (citem.cached) {
                                if (!(cachingEnabled && activity.cachedFileExists(citem.fileName))) {
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    changesFound = true;
                                }
                            } else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cachedFileExists(citem.fileName)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changesFound = true;
                            }

                            CacheItem.CacheState itemState = citem.state;
                            // With auto download on, QUEUED entries are queued again, but never
                            // for live streams or items that are not downloadable.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                // Queue downloads for files not already being cached
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!playingAlbum || !isCurrentTrack)) {
                                // Not actually playing this one
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changesFound = true;
                            }
                        }

                        // Mirror the player state for the current track
                        if (playingAlbum && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changesFound = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changesFound = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current track, so only the cached and
                    // downloaded flags are reconciled.
                    int num = activity.playlist.size();
                    for (int i = 0; i < num && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem citem = activity.audioCacheService.getCacheItem(uri);
                            if (citem.cached) {
                                if (cachingEnabled && activity.cachedFileExists(citem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCachedFlag(uri, false);
                            } else {
                                if (citem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(citem.fileName)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changesFound = true;
                        }
                    }
                }
            }

            return new Boolean(changesFound);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // Refresh the list if anything changed
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewInfoUrl(String url) {
        // A null URL is never fetched. The URL saved in lastBadHtml is not fetched again.
        return url != null && !url.equals(lastBadHtml);
    }

    // Dialog identifiers
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids must not clash with ids the base class handles in onCreateDialog's default
     * branch.
     */
    private static final int DIALOG_BUSY_GETTING_TRACK_INFO = 3;
    private int autoPlayTrackIndex = -1;

    // Preferences keys
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Preference keys in the file returned by getPrefs.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Permission request types
    private static final int REQUEST_WRITE = 1;    // Set as ringtone
    /**
     * These values serve both as context menu actions and as runtime permission request codes.
     * They must stay distinct from codes handled by the base class.
     */
    private static final int REQUEST_WRITE_NOTIFY = 2;    // Set as notification
    private static final int REQUEST_WRITE_ALARM = 3;    // Set as alarm

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clear pending item
        pendingTask = null;
        pendingTrackItem = null;

        // Continue processing on the UI thread
        if (handler != null) {
            // The dialog work is posted to the handler, which was created on the UI thread.
            // Pending state is cleared first so a rotation does not restart the fetch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the busy getting track info dialog
                    removeDialog(DIALOG_BUSY_GETTING_TRACK_INFO);

                    String description;
                    // Without stats, or with the shared empty stats, only the item title is shown
                    // and the stats text is empty.
                    if (stats == null || stats == ListenerStats.empty()) {
                        description = "";
                        trackInfoTitle = item.title;
                    } else {
                        String enter = System.getProperty("line.separator");

                        // Update the title now
                        String text = stats.getSongTitle();
                        if (text.length() > 0) {
                            // The song title goes under the item title after two line separators,
                            // giving item title, blank line, song title.
                            trackInfoTitle = item.title + enter + enter + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online. The listener counts and bitrate each
                        // go on their own line.
                        description = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + enter +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + enter +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + enter +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + enter +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    // Fill in the rest
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Start track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

}
