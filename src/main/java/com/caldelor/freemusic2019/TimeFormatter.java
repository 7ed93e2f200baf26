package com.caldelor.freemusic2019;

import java.util.Locale;

/**
 * Formats a playback position as "m:ss".
 */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
