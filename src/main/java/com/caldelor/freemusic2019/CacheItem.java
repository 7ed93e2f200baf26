package com.caldelor.freemusic2019;

/**
 * What the audio cache knows of one URI. (API skeleton: issue 4 completes it.)
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() { throw new UnsupportedOperationException(); }
}
