package com.caldelor.freemusic2019;

import android.content.Context;

/**
 * A station's list of tracks with its cursor, order and repeat mode. (API skeleton: issue 3 completes it,
 * with the manager-side members of PlaylistExpander and PlaylistLoader.)
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public int size() { throw new UnsupportedOperationException(); }

    public int getCurrentIndex() { throw new UnsupportedOperationException(); }

    public AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }

    public AudioItem getItem(int index) { throw new UnsupportedOperationException(); }

    public String getItemUri(int index) { throw new UnsupportedOperationException(); }

    public boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }

    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException(); }

    public boolean isSamePlaylist(Playlist other) { throw new UnsupportedOperationException(); }

    public boolean matches(Object other) { throw new UnsupportedOperationException(); }

    public int indexOf(AudioItem item) { throw new UnsupportedOperationException(); }

    public int indexOfUri(String uri) { throw new UnsupportedOperationException(); }

    public void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }

    public void previous() { throw new UnsupportedOperationException(); }

    public void advance(AdvanceReason reason) { throw new UnsupportedOperationException(); }

    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        throw new UnsupportedOperationException();
    }

    public static void prepare() { throw new UnsupportedOperationException(); }

    /** Builds a playlist from a station's resources (activity side) or expands one (manager side). */
    public static class PlaylistExpander {
        public String path;
        public PlaylistSource source;
        public PlaylistOrder order;
        public RepeatMode repeatMode;
        public String ownerClassName;

        public PlaylistExpander(Context context) { throw new UnsupportedOperationException(); }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            throw new UnsupportedOperationException();
        }

        public Playlist build() { throw new UnsupportedOperationException(); }
    }
}
