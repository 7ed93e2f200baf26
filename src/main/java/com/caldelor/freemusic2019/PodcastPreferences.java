package com.caldelor.freemusic2019;

import android.content.Context;

/**
 * Player preferences. (API skeleton: issue 6 completes it.)
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) { throw new UnsupportedOperationException(); }
}
