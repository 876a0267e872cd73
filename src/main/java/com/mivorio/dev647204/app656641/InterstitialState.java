package com.mivorio.dev647204.app656641;

/**
 * When an interstitial helper runs the action it was given: before the ad, right after showing
 * it, once the ad finished, or once it was dismissed.
 */
public final class InterstitialState {
    public static final int IMMEDIATE = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_FINISHED = 2;
    public static final int ON_DISMISSED = 3;

    private InterstitialState() {
    }
}
