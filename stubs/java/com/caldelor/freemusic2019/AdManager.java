package com.caldelor.freemusic2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens call: it shows no ad. loadBanner leaves the ad container empty and
 * refresh does nothing.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
