package com.caldelor.freemusic2019;

import java.io.File;

/**
 * The audio cache's settings, read from the state of its cache folder.
 */
public class CacheSettings {

    // Downloads need a cache folder that exists (or can be made) and can be written.
    public static boolean canDownload() {
        String folder = AudioCacheMap.cacheFolder;
        if (folder == null || folder.length() == 0) {
            return false;
        }
        File dir = new File(folder);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    // Cached files count only while the cache folder is there to hold them.
    public static boolean isCacheEnabled() {
        String folder = AudioCacheMap.cacheFolder;
        return folder != null && folder.length() > 0 && new File(folder).isDirectory();
    }

    // Queued items are downloaded whenever downloads are possible.
    public static boolean isAutoDownloadEnabled() {
        return canDownload();
    }
}
