/*
 * RelativeLayout that paints a drawable over the system window inset strips, reading it from the
 * attribute set declared for ScrimInsetsFrameLayout. The constructors fetch the drawable and mark
 * the view non-drawing; fitSystemWindows keeps a copy of the insets, re-enables drawing only when
 * a drawable exists, and posts a redraw. draw paints four bands after the children: full-width top
 * and bottom, and left and right between them. The drawable is connected to this view as its
 * callback only while attached.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        // Index 0 of the styleable array; if the attribute is unset the scrim stays null and
        // drawing stays off.
        scrim = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int restoreCount = canvas.save();
            // Moves the origin back by the scroll amount so bands stay on the visible edges.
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
        // Stored as a copy so draw is unaffected if the caller later changes its rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super consumes the insets instead of turning them into
        // padding.
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching the callback lets the drawable trigger redraws here while attached.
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
