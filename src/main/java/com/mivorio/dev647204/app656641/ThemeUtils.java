package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the playback controls, from the toolbar theme that the app theme names.
 */
public class ThemeUtils {

    /** The style an attribute of the current theme points at, or 0. */
    public static int getThemeResId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getToolbarColor(Context context, int themeResId) {
        final TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        final int color = a.getColor(0, Color.DKGRAY);
        a.recycle();
        return color;
    }

    /** White on a dark toolbar, black on a light one. */
    public static int getControlColor(int toolbarColor) {
        final double luminance = (0.299 * Color.red(toolbarColor) + 0.587 * Color.green(toolbarColor) + 0.114 * Color.blue(toolbarColor)) / 255;
        return luminance < 0.5 ? 0xdfffffff : 0xdf000000;
    }

    /** The control colour, a little fainter. */
    public static int getTintColor(int toolbarColor, int primaryColor) {
        return (primaryColor & 0x00ffffff) | 0x8a000000;
    }
}
