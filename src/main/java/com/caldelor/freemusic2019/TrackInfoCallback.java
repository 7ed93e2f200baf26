package com.caldelor.freemusic2019;

/**
 * Receives the tags of a file or asset on the main thread; info may be null.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
