package com.caldelor.freemusic2019;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. (API skeleton: issue 3 completes it.)
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a station's RadioNNNNNN_track_types array. */
    public enum TrackType {
        LIVE_STREAM, FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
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

    public static AudioItem empty() {
        throw new UnsupportedOperationException();
    }

    public boolean isDownloadable() {
        throw new UnsupportedOperationException();
    }

    public boolean isRemote() {
        throw new UnsupportedOperationException();
    }

    public boolean isAsset() {
        throw new UnsupportedOperationException();
    }

    public boolean isSameAs(AudioItem other) {
        throw new UnsupportedOperationException();
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new UnsupportedOperationException();
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            throw new UnsupportedOperationException();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
