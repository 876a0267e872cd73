/*
 * Reads the current theme's colorPrimary through a one-entry styled-attributes array, returning -1
 * when the theme sets none, and returns the app_name string.
 */
package com.mivorio.dev647204.app656641;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and its theme's primary colour.
 */
public class AppInfo {

    public static int getThemeColor(Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        final int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
