package com.caldelor.freemusic2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The shared playback service. (API skeleton: issue 3 completes it.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() { throw new UnsupportedOperationException(); }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }

    public boolean isPlaying() { throw new UnsupportedOperationException(); }

    public boolean isPaused() { throw new UnsupportedOperationException(); }

    public boolean isStreaming() { throw new UnsupportedOperationException(); }

    public boolean isStopped() { throw new UnsupportedOperationException(); }

    public boolean isActive() { throw new UnsupportedOperationException(); }

    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException(); }

    public PlaybackState getState() { throw new UnsupportedOperationException(); }

    public String getNowPlayingText() { throw new UnsupportedOperationException(); }

    public int getPosition() { throw new UnsupportedOperationException(); }

    public Playlist.PlaylistOrder getPlaylistOrder() { throw new UnsupportedOperationException(); }

    public String getPlayAction() { throw new UnsupportedOperationException(); }

    public String getPauseAction() { throw new UnsupportedOperationException(); }

    public String getStopAction() { throw new UnsupportedOperationException(); }

    public String getNextAction() { throw new UnsupportedOperationException(); }

    public String getPreviousAction() { throw new UnsupportedOperationException(); }

    public void stopPlayback() { throw new UnsupportedOperationException(); }

    public void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException(); }

    public static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException(); }

    public static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException(); }
}
