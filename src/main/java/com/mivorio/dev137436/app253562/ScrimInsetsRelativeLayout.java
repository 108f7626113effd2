/*
 * Draws a scrim drawable over the window inset strips along the top, bottom, left and right edges
 * of a relative layout, on top of its children. The drawable comes from the layout's styled
 * attributes. fitSystemWindows stores the insets and turns drawing on, and draw then paints the
 * four strips each frame. The drawable is linked to the view only while the view is attached to a
 * window.
 */
package com.mivorio.dev137436.app253562;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 * (i.e., the area above the status bar and below the navigation bar).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every strip so draw allocates nothing per frame.
     */
    private Rect tempBounds = new Rect();

    public interface InsetsCallback {

    }

    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {

        TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (typedArray == null) {
            return;
        }

        // Reads index 0 of the ScrimInsetsFrameLayout styleable, the same attribute set the frame
        // and linear variants use.
        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        // Drawing stays off until fitSystemWindows supplies insets, since draw has nothing to
        // paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {

        // Children are drawn first, so the scrim covers them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (insets != null
                && scrim != null) {

            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips at the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top

            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom

            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left

            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right

            tempBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            // The right strip starts at width minus the right inset; for width 1080 and right
            // inset 48 it covers x 1032-1080, between the top and bottom strips.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Undoes the translation so later drawing is unaffected.
            canvas.restoreToCount(sc);

        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // The insets are copied so later changes to the passed Rect leave them alone. Drawing is
        // enabled only when a scrim exists. Returning true consumes the insets, so the children
        // are not padded for the system bars.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets a changing drawable invalidate this view; it is cleared on detach
            // so the drawable no longer refers to a detached view.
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

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
