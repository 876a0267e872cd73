package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Retrieves the maximum texture bitmap size values for the device that the app runs on.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; this enables it so the limits can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        // Only a hardware-accelerated canvas is used; otherwise the stored sizes are left
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }

		// Limits are read on the first draw only, so later draws can skip onDraw.
		setWillNotDraw(true); // Stop trying to draw
	}
}
