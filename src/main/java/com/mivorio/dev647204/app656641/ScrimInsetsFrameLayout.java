/*
 * Frame layout that paints a scrim drawable over the strips covered by system window insets, above
 * its children. Construction reads the drawable and keeps drawing off. fitSystemWindows stores the
 * insets, enables drawing when a drawable exists and requests a redraw, after which draw paints
 * the top, bottom, left and right strips. Attach and detach hook and unhook the drawable's
 * invalidation callback.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Rect tempBounds = new Rect();

    public interface InsetsCallback {
    }

    //constructors

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context,AttributeSet attrs,int defStyle) {
        // Index 0 is the styleable's first attribute, which is read below as the scrim drawable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a != null) {
            scrimDrawable = a.getDrawable
                    (0);
            a.recycle();
            // Drawing stays off until fitSystemWindows supplies insets.
            setWillNotDraw(true);
        }

    }

    @Override protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view; the callback is cleared again on detach.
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
        // Keeps a private copy of the Rect; super is not called, so no padding is applied, and
        // returning true consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override public void draw (Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Example: size 1080x1920 with insets top 63, bottom 126 and sides 0 gives strips
        // (0,0,1080,63) and (0,1794,1080,1920); the side strips span only 63 to 1794, so corners
        // are not painted twice.
        if (insets != null && scrimDrawable != null) {
            final int saveCount = canvas.save();
            // Pins the strips to the visible edges when the content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            //draw top scrim
            tempBounds.set(0, 0, width, insets.top);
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
