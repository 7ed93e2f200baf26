package com.caldelor.freemusic2019;

/**
 * What a client of the audio cache may ask of it.
 */
public interface CacheHandle {

    interface CacheCallback {
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    void setCurrentFile(String fileName);

    void setProgress(String key, int progress);
}
