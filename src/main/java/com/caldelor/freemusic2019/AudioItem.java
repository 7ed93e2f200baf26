/*
 * Holds one track's URI, display texts and kind, parcels them field by field, and answers what can
 * be done with it: whether it streams, is bundled or can be downloaded. Two items count as the
 * same track when their URI and kind match, whatever their titles.
 */
package com.caldelor.freemusic2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a file at a URL, or an asset bundled under the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a station's RadioNNNNNN_track_types array. */
    public enum TrackType {
        LIVE_STREAM, FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // The names used in the RadioNNNNNN_track_types arrays.
        private static final String[] NAMES = { "live", "file", "asset", "playlist" };

        /**
         * Example: "asset" gives ASSET; an unknown name or null gives FILE.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (NAMES[type.ordinal()].equals(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.FILE;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // A placeholder that is the same as no real track.
    public static AudioItem empty() {
        // Its null URI makes isSameAs false against any item, itself included.
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public boolean isDownloadable() {
        // Only FILE tracks with an http or https URI; ASSET and LIVE_STREAM items never qualify.
        return type == TrackType.FILE && isRemote();
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /**
     * Also true when both are null or are the same instance.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor gets a null type; the real one is restored from its name after the
            // other strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
