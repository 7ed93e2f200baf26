package com.caldelor.freemusic2019;

/**
 * What the audio cache knows of one URI: the cached file's name inside the cache folder, whether
 * it is cached, its state and its progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName;
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
