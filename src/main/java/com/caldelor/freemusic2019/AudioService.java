/*
 * Intents with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions drive one MediaPlayer over the
 * held Playlist's current track. startTrack prepares asynchronously; onPrepared starts playback
 * and a once-a-second position broadcast, onCompletion advances the playlist and starts the next
 * track, and errors stop playback with an error broadcast. Every state change is copied into
 * playlist.playerState and broadcast with the player type. A PLAY for another playlist records a
 * pending id and fires that playlist's load intent; the static onPlaylistLoaded then installs the
 * list and plays the waiting index on the main thread.
 */
package com.caldelor.freemusic2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The shared playback service: plays the current track of the playlist it holds with a MediaPlayer, in the
 * foreground with a notification, and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name in STATE_CHANGED; the list rows read it from playlist.playerState.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes for action, broadcast and extra names; e.g. the play action is ACTION + "PLAY".
     */
    private static final String ACTION = "com.caldelor.freemusic2019.audio.action.";
    private static final String BROADCAST = "com.caldelor.freemusic2019.broadcast.";
    private static final String EXTRA = "com.caldelor.freemusic2019.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    // The running service, which the playlist managers' notifications reach.
    private static volatile AudioService instance;

    /**
     * Taken from PLAYER_TYPE on bind and on each command, keeping its old value when the extra is
     * absent, and sent with every state broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Set through setAutoPlay; decides whether setPlaylist starts the list's current track.
     */
    private boolean autoPlay;
    // A PLAY for a playlist the service does not hold waits here until its manager has loaded it.
    private String pendingPlaylistId;
    /**
     * The track index to play once the pending playlist loads.
     */
    private int pendingIndex;
    /**
     * Registered only while waiting and only when the PLAY named a manager prefix; hears that
     * manager's PLAYLIST_NOT_LOADED.
     */
    private BroadcastReceiver notLoadedReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler, so the position updater and the static callbacks' work run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while Playing, so any other state ends the
            // chain.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static onPlaylistLoaded and onPlaylistExpanded.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Android 8.0 and later need a channel before a notification can be posted; low importance
        // keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and drops any pending wait; instance is cleared only if it still
        // points at this service.
        release();
        stopWaiting();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getNextAction()) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack();
        } else if (action.equals(getPreviousAction()) && playlist != null) {
            playlist.previous();
            startTrack();
        }
        return START_NOT_STICKY;
    }

    // PLAY: a track of the playlist held, or of another one once its manager has loaded it.
    private void play(Intent intent) {
        // Without TRACK_INDEX the index is -1; play(int) ignores any index isValidIndex rejects.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // No id, or the held playlist's id, plays from the held list; another id without a load
        // intent is ignored.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(index);
        } else if (loadIntent != null) {
            // The wait is recorded before the load intent is sent, so onPlaylistLoaded finds
            // pendingPlaylistId already set.
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stopWaiting();
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resumes without preparing again only when paused at this same index with the same track;
        // any other case restarts from the beginning.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            // Back to the foreground, which pause left.
            startForeground(R.id.audio_playback_notification, buildNotification());
            setState(PlaybackState.Playing);
            handler.post(positionUpdater);
        } else {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    // Plays the playlist's current track from its start, or stops when it has none.
    private void startTrack() {
        // The previous player is released first, so at most one MediaPlayer exists.
        release();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Foreground before preparing, so the service keeps running while the stream buffers.
        startForeground(R.id.audio_playback_notification, buildNotification());
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets live under the playlist's folder, e.g. folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures stop playback and broadcast an error naming the track.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        // Removing first keeps a single updater chain even if one was already scheduled.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // How the playlist advances is up to Playlist; when it leaves no current item, startTrack
        // stops playback.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stopPlayback clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stopPlayback();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            // false keeps the notification while the service leaves the foreground.
            stopForeground(false);
            setState(PlaybackState.Paused);
        }
    }

    // Stops and lets go of the current track.
    public void stopPlayback() {
        release();
        currentItem = null;
        // true also removes the notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        // Opens the activity whose class name is the playlist id, with fromNotification set;
        // callers reach it only with a playlist held.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState; // the rows of the list show it
        }
        // Broadcast on every call, even when the state is unchanged.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        // null becomes "" so receivers always get a string.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void waitForPlaylist(String playlistId, int index, String managerPrefix) {
        // One wait at a time; a newer PLAY replaces the older wait.
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // Without a manager prefix there is no failure signal; the wait ends only on load, a
        // cancelled load intent, a new wait or destroy.
        if (managerPrefix != null) {
            notLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(notLoadedReceiver,
                    new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED"));
        }
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        if (notLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            notLoadedReceiver = null;
        }
    }

    public Playlist getPlaylist() { return playlist; }

    // Takes a screen's list; plays its current track only if auto-play is on.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Starts only when auto-play is on and the list's current index is valid; otherwise the
        // list is just held.
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack();
        }
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    /**
     * isActive is checked first, so currentItem is read only while a player exists.
     */
    public boolean isStreaming() { return isActive() && currentItem.type.isLiveStream(); }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    // A track is preparing, playing or paused.
    public boolean isActive() { return player != null; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public PlaybackState getState() { return state; }

    public String getNowPlayingText() { return nowPlayingText; }

    // In ms; -1 when no track has started.
    public int getPosition() {
        // The player exists in both states; e.g. paused 65 s in gives 65000.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    public String getNextAction() { return ACTION + "NEXT"; }

    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    // A manager has loaded a station's list: a PLAY that waits for it goes on.
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The work is posted to the main handler, so it runs on the main thread; a playlist whose
        // id is not the pending one is ignored.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.stopWaiting();
                        // The loaded list replaces the held one before play(int) checks the index.
                        service.playlist = loaded;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    // A manager has expanded a station's list: a stopped service lets go of its old copy of that list, so that the
    // screen hands it the expanded one.
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playing or paused service keeps its copy; only a stopped one holding the
                    // same playlist drops it.
                    if (expanded.isSamePlaylist(service.playlist) && service.isStopped()) {
                        service.playlist = null;
                    }
                }
            });
        }
    }
}
