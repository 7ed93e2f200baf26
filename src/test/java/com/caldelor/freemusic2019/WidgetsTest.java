/*
 * Checks custom Android views under Robolectric with native graphics. Each scrim-insets layout is
 * given insets and drawn into a 40×40 bitmap, and its pixels are sampled. A ScrollingTextView is
 * checked to keep reporting focus after focus would normally be lost.
 */
package com.caldelor.freemusic2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private static AttributeSet scrimAttrs() {
        // The scrim colour is opaque red, which the pixel checks compare against Color.RED.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    // Each layout paints the scrim over the insets it is given (top, left) and not inside them.
    @Test
    public void scrimInsetsLayoutsPaintAndConsumeInsets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup[] layouts = {
                new ScrimInsetsFrameLayout(activity, scrimAttrs()),
                new ScrimInsetsLinearLayout(activity, scrimAttrs()),
                new ScrimInsetsRelativeLayout(activity, scrimAttrs()),
        };
        for (ViewGroup layout : layouts) {
            // fitSystemWindows is protected on View, so the test calls it through reflection.
            java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            // The Rect gives a left inset of 5 and a top inset of 10, and true means the layout
            // consumed the insets.
            assertTrue(layout.getClass().getSimpleName(), (Boolean) fit.invoke(layout, new Rect(5, 10, 0, 0)));
            // willNotDraw must be false, or draw would skip the view's own drawing and the scrim
            // would never be painted.
            assertFalse(layout.willNotDraw());
            layout.measure(MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
            layout.layout(0, 0, 40, 40);
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // (20,5) lies in the 10-pixel top band, (2,20) lies in the 5-pixel left band, and
            // (20,20) lies inside both, where the pixel stays fully transparent.
            assertEquals(Color.RED, bitmap.getPixel(20, 5));
            assertEquals(Color.RED, bitmap.getPixel(2, 20));
            assertEquals(0, bitmap.getPixel(20, 20));
        }
    }

    @Test
    public void scrollingTextViewStaysFocused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView view = new ScrollingTextView(activity);
        view.setFocusable(true);
        activity.setContentView(view);
        view.requestFocus();
        // Even after clearFocus and after losing window focus, isFocused still returns true.
        view.clearFocus();
        assertTrue(view.isFocused());
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
