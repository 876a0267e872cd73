/*
 * Text view that always reports itself as focused and ignores focus loss, so focus-dependent
 * behaviour such as marquee scrolling keeps running.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gains of view focus reach the superclass; losses are dropped.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise passes on only window focus gains, so losing window focus does not stop
        // focus-driven behaviour.
        if (focused) {
            super.onWindowFocusChanged(focused);

        }

    }
}
