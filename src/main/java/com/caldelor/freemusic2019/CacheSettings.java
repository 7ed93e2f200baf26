package com.caldelor.freemusic2019;

/**
 * The audio cache's settings. (API skeleton: issue 4 completes it.)
 */
public class CacheSettings {

    public static boolean canDownload() { throw new UnsupportedOperationException(); }

    public static boolean isCacheEnabled() { throw new UnsupportedOperationException(); }

    public static boolean isAutoDownloadEnabled() { throw new UnsupportedOperationException(); }
}
