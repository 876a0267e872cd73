/*
 * Relative layout that draws a scrim drawable over the system window inset margins once insets are
 * known, on top of its children. The drawable is read from attributes at construction, and drawing
 * starts disabled. fitSystemWindows saves the insets, enables drawing if a drawable exists and
 * schedules a redraw on the next animation frame; draw then paints the four edge strips.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Rect tempBounds = new Rect();

    public interface InsetsCallback {
    }

    //constructors

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context,AttributeSet attrs,int defStyle) {
        // Reads the frame layout's styleable; its attribute at index 0 supplies the scrim
        // drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a != null) {
            scrimDrawable = a.getDrawable(0);
            a.recycle();
            // No self-drawing until fitSystemWindows reports insets.
            setWillNotDraw(true);
        }

    }

    @Override protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Allows the drawable to invalidate this view while attached; detaching clears the
            // callback.
            scrimDrawable.setCallback(this);
        }

    }

    @Override protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Saves a copy of the passed Rect; super is skipped, so no padding is applied, and true
        // marks the insets consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override public void draw (Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Draws nothing until both insets and a drawable exist.
        if (insets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Compensates for scrolling so the strips stay fixed to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            //draw top scrim
            tempBounds.set(0, 0, width, insets.top);
            // The top strip spans the full width from 0 to insets.top, and the bottom strip
            // mirrors it: height 1920 with bottom 126 gives 1794 to 1920.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            //draw bottom scrim
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            //draw left scrim
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            //draw right scrim
            tempBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;

    }
}
