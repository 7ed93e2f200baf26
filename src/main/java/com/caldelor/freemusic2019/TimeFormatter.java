package com.caldelor.freemusic2019;

/**
 * Formats a playback position. (API skeleton: issue 6 completes it.)
 */
public class TimeFormatter {
    public static String format(int millis) { throw new UnsupportedOperationException(); }
}
