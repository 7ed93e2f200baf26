/*
 * Reads the stored player type from the default shared preferences, defaulting to STREAM when the
 * key is absent.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // An unknown stored name makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
