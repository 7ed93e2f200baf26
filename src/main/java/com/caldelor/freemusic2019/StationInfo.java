package com.caldelor.freemusic2019;

import android.content.Context;

/**
 * The station's name resource. (API skeleton: issue 6 completes it.)
 */
public class StationInfo {
    public static int getStationId(Context context) { throw new UnsupportedOperationException(); }

    public static String getStationName(Context context, int id) { throw new UnsupportedOperationException(); }
}
