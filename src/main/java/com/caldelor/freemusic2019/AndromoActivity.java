/*
 * Builds each screen in two passes. onCreate has the subclass inflate its layout through the
 * abstract setContentView, then, when the toolbar is enabled, installs the view with id toolbar as
 * the support action bar, with the up arrow shown when isParentReachable says so. onPostCreate
 * reads the toolbar's background colour for onToolbarSwatchReady and queues onDelayedAdLoad on the
 * decor view. Pressing up walks getParentClassNamesArray in order, starts the first class that
 * loads and finishes this screen; if none loads, the press goes to the framework.
 */
package com.caldelor.freemusic2019;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen, sets up its toolbar and tells the screen the toolbar's colours once
 * the screen's own controls exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Checks from outside a screen whether up navigation applies, using the screen's theme name
     * and its parent list.
     */
    public static class ActivityHelper {
        // A parent screen is reachable with the material look (Lollipop and later) when the screen names one.
        public boolean isReachable(Activity activity, String themeName) {
            // Any theme but material, or an API level below 21, rules up navigation out before the
            // screen is looked at.
            if (!"material".equals(themeName) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;
            if (!(activity instanceof AndromoActivity))
                return false;
            // A null or empty parent list counts as no parent.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar below.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate has inflated its controls by now.
        int background = -1;
        // background stays -1 when the toolbar is off, missing, or has a background that is not a
        // single colour.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                Drawable drawable = toolbar.getBackground();
                if (drawable instanceof ColorDrawable)
                    background = ((ColorDrawable) drawable).getColor();
            }
        }
        // The text colour is left to the screen, which reads it from R.attr.toolbar_theme.
        onToolbarSwatchReady(background, -1);

        // Posted to the decor view's queue, so the ad load runs after messages already queued on
        // the main thread; isFinishing covers a screen closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        });
    }

    /**
     * Hook with an empty default; onPostCreate calls it once per creation with the toolbar
     * background and -1 as text colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Not an override of the framework's onCreateOptionsMenu(Menu); it adds nothing and returns
     * true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the first parent screen that exists.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Class.forName needs the fully qualified class name; a name that does not load is
            // skipped and the next one is tried.
            for (String name : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(name));
                    // CLEAR_TOP brings a running parent forward by closing the screens above it,
                    // and finish() drops this one so back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
