/*
 * Helpers that resolve colours from a theme. getThemeStyle wraps a context in a
 * ContextThemeWrapper for a theme resource, and each colour getter reads one attribute from that
 * styled context, using a fallback when the attribute is unset.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Toolbar theme colours. A style is the Context themed with it.
 */
public class ThemeUtils {
    // The resource a theme attribute names, or 0 when it names none.
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value before resourceId is read.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context getThemeStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryColor(Context style) {
        // Falls back to opaque white, 0xFFFFFFFF, when the style gives no primary text colour.
        return getColor(style, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /**
     * The caller's text colour is used when colorAccent is unset.
     */
    public static int getAccentColor(Context style, int textColor) {
        return getColor(style, R.attr.colorAccent, textColor);
    }

    private static int getColor(Context style, int attr, int fallback) {
        TypedArray a = style.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        }
        finally {
            // The colour is already read into the return value, so recycling in finally cannot
            // change the result.
            a.recycle();
        }
    }
}
