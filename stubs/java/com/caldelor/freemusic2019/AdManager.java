package com.caldelor.freemusic2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. (API skeleton: issue 6 completes it.)
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container) { throw new UnsupportedOperationException(); }

    public static void refresh() { throw new UnsupportedOperationException(); }
}
