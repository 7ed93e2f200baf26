package com.caldelor.freemusic2019;

import android.content.Context;

/**
 * Toolbar theme colours. (API skeleton: issue 6 completes it; the style is a themed Context.)
 */
public class ThemeUtils {
    public static int getThemeResource(Context context, int attr) { throw new UnsupportedOperationException(); }

    public static Context getThemeStyle(Context context, int themeResId) { throw new UnsupportedOperationException(); }

    public static int getPrimaryColor(Context style) { throw new UnsupportedOperationException(); }

    public static int getAccentColor(Context style, int textColor) { throw new UnsupportedOperationException(); }
}
