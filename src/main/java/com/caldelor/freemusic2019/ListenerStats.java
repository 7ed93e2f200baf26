package com.caldelor.freemusic2019;

/**
 * A live stream's listener figures from its server's status page.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    // The one "no figures" instance: callers compare with it by reference.
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
