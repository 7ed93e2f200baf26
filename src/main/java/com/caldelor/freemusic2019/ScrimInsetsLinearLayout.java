/*
 * LinearLayout that paints a drawable over the strips covered by system window insets, using the
 * attribute set declared for ScrimInsetsFrameLayout. Construction reads the drawable and turns
 * self-drawing off; fitSystemWindows saves the insets, enables drawing only if a drawable was
 * found and schedules a redraw. draw then paints full-width top and bottom bands and side bands
 * between them, and the drawable's callback points at this view only while it is attached.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        // The first styleable attribute; when absent, scrim stays null and no strip is ever drawn.
        scrim = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int restoreCount = canvas.save();
            // Undoes the scroll offset so the bands stay fixed at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so the caller may reuse its rect without changing what draw uses.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Schedules the redraw for the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // The superclass is skipped, so the insets are consumed without becoming padding.
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only while attached does the drawable's invalidation reach this view.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
