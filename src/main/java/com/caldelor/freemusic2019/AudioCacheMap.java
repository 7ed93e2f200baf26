/*
 * Maps URI keys to CacheItem records in a HashMap guarded by the instance's monitor; readers hand
 * out copies, so callers never share a live record. Lookups of unknown keys return defaults
 * without adding records, while setState, setCached and setPath create the record on first use.
 * read and write turn the whole map to and from a JSON object keyed by URI, and mergeFrom folds
 * another map in. setCacheFolder must run before paths are built, since getPath and newPath
 * resolve against cacheFolder.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-URI cache records of one cache file. Records hold the cached file's name; getPath resolves
 * a record's key, or a bare file name, to a path in the cache folder. Safe to use from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The folder cached files go to, set from a context by setCacheFolder.
    static volatile String cacheFolder = "";

    public DeleteListener deleteListener;
    /**
     * Told of state changes by setState, outside the lock; null means nobody listens.
     */
    public CacheHandle.CacheCallback callback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static void setCacheFolder(Context context) {
        cacheFolder = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Finds or creates a key's record; callers must hold this map's lock because it can change the
     * HashMap.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Only a real change fires the callback, and it runs after the synchronized block, so the
     * map's lock is not held while listener code runs.
     */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != state;
            item.state = state;
        }
        // Read once into a local so the field cannot turn null between the check and the call.
        CacheHandle.CacheCallback callback = this.callback;
        if (changed && callback != null) {
            callback.onStateChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A key without a record is taken as a file name itself, e.g. getPath("a.mp3") gives
        // cacheFolder + "/a.mp3"; a record with no file name, or an empty key, gives "".
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path element is kept, e.g. "/x/y/3f_a.mp3" is stored as "3f_a.mp3";
        // getPath puts cacheFolder back in front.
        item(key).fileName = new File(path).getName();
    }

    // The same URI always gets the same path, so a download may find its file already there.
    public String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public String getCacheDir() {
        return cacheFolder;
    }

    /**
     * Unknown keys are ignored, so progress never creates a record.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Changes to the returned copy do not reach the map; unknown keys give CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    // Other's records replace this map's records for the same keys.
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this one's, never holding both, so
        // two maps merging into each other at once do not take the locks in opposite order.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of file, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // Missing fields default to no file name (null), not cached, state NONE and progress
            // 0; a state string that is no CacheState name makes valueOf throw
            // IllegalArgumentException.
            item.fileName = record.optString("fileName", null);
            item.cached = record.optBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
            item.progress = record.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    // Written to a side file first, so a failed write leaves the old file whole.
    public void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject record = new JSONObject();
                // JSONObject.put with a null fileName leaves the field out, and read turns its
                // absence back into null.
                record.put("fileName", item.fileName);
                record.put("cached", item.cached);
                record.put("state", item.state.name());
                record.put("progress", item.progress);
                json.put(entry.getKey(), record);
            }
        }
        // Example: "cache.json" is written as "cache.json.tmp" and renamed over it; when the
        // rename fails the temp file is deleted and IOException thrown.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot write " + file);
        }
    }
}
