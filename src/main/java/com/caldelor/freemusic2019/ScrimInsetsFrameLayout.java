/*
 * FrameLayout that paints a drawable from its styled attributes over the edge strips given by the
 * system window insets, after its children are drawn. The constructors read the drawable and turn
 * self-drawing off; fitSystemWindows stores the insets and turns drawing on only when a drawable
 * exists, then asks for a redraw. draw paints four strips: full-width top and bottom bands and
 * left and right bands between them, so corners are painted once. The drawable's callback is set
 * only while attached, so its invalidations reach this view only then.
 */
package com.caldelor.freemusic2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    // Container's constructor.
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    // Initialization function.
    private void initScrim(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray typedArray =
                context.obtainStyledAttributes(
                        attributeSet,
                        R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null)
            return;
        // Index 0 is the first attribute in the ScrimInsetsFrameLayout styleable; a missing
        // attribute leaves scrim null and nothing is ever painted.
        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        // The view stays non-drawing until fitSystemWindows supplies insets and finds a scrim.
        setWillNotDraw(true);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    // Function to draw the scrim.
    @Override
    public void draw(Canvas canvas){
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is painted before the first fitSystemWindows call, since insets stay null until
        // then.
        if (insets != null && scrim != null ) {
            int restoreCount = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges rather than
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Calculate size and display for top scrim.
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Calculate size and display for bottom scrim.
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Calculate size and display for left scrim.
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Calculate size and display for right scrim.
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    // Function to fit the system windows.
    @Override
    protected boolean fitSystemWindows(Rect insets){
        // Copies the rect so later changes to the caller's object do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // The superclass is not called, so no padding is applied from the insets, and returning
        // true consumes them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable request redraws of this view while it is attached.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    // Stores the callback for inset changes.
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback){
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
