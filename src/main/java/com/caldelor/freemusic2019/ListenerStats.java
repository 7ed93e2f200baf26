package com.caldelor.freemusic2019;

/**
 * A live stream's listener figures from its server's status page. (API skeleton: issue 5 completes it.)
 */
public class ListenerStats {
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static ListenerStats empty() { throw new UnsupportedOperationException(); }

    public String getSongTitle() { throw new UnsupportedOperationException(); }
}
