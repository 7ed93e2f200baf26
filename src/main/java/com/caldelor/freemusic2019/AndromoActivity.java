package com.caldelor.freemusic2019;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen. (API skeleton: issue 6 completes it.)
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String themeName) { throw new UnsupportedOperationException(); }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) { throw new UnsupportedOperationException(); }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) { throw new UnsupportedOperationException(); }
}
