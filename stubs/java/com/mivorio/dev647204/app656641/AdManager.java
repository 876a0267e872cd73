package com.mivorio.dev647204.app656641;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service (banner and interstitial ads). It shows no ad: each call only
 * lets its caller go on.
 */
public class AdManager {

    /** Would fetch the next interstitial ad. */
    public static void preload() {
    }

    /** Would pause the ads of an activity that is no longer visible. */
    public static void onStop(Activity activity) {
    }

    /** Would show a banner ad in the screen's ad layout. */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch fresh ads for a screen that comes back. */
    public static void refresh() {
    }
}
