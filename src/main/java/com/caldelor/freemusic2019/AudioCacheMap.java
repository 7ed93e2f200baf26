package com.caldelor.freemusic2019;

/**
 * Per-URI cache records of one cache file. (API skeleton: issue 4 completes it.)
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheHandle.CacheCallback callback;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) { throw new UnsupportedOperationException(); }

    public void setState(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException(); }

    public CacheItem.CacheState getState(String key) { throw new UnsupportedOperationException(); }

    public void setCached(String key, boolean cached) { throw new UnsupportedOperationException(); }

    public boolean isCached(String key) { throw new UnsupportedOperationException(); }

    public String getPath(String key) { throw new UnsupportedOperationException(); }

    public void setPath(String key, String path) { throw new UnsupportedOperationException(); }

    public String newPath(String key) { throw new UnsupportedOperationException(); }

    public String getCacheDir() { throw new UnsupportedOperationException(); }

    public void setProgress(String key, int progress) { throw new UnsupportedOperationException(); }

    public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }

    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
