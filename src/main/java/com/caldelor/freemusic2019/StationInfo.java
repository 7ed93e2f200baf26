package com.caldelor.freemusic2019;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The station's name resource: the screen's label, else the app's.
 */
public class StationInfo {
    public static int getStationId(Context context) {
        if (context instanceof Activity) {
            try {
                int label = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (label != 0)
                    return label;
            }
            catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int id) {
        return context.getString(id);
    }
}
