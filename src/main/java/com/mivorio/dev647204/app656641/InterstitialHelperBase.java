/*
 * Runs an action around an interstitial ad shown by a subclass, with getState choosing when the
 * action runs. It can run before the ad is shown, right after it is shown, or from onAdFinished or
 * onAdDismissed. Once the action runs it is cleared, and each of these paths asks AdManager to
 * preload. Static fields shared by all instances hold one receiver for playback state broadcasts,
 * which can capture the item that was playing when playback paused.
 */
package com.mivorio.dev647204.app656641;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    boolean adsEnabled = true;
    static boolean playbackPaused;
    static boolean capturePausedItem;
    static AudioItem pausedItem;

    private static AudioServiceReceiver stateReceiver;
    /**
     * Registers at most one receiver for the whole process; later calls do nothing until
     * unregisterStateReceiver clears the field.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered with this
                // context; the field is cleared either way, so a later register starts fresh.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (action != null && "com.mivorio.dev647204.app656641.broadcast.STATE_CHANGED".equals(action)) {
                String statetxt = intent.getStringExtra("com.mivorio.dev647204.app656641.extra.STATE");
                // Enum.valueOf throws if the STATE extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statetxt);
                switch (state) {
                    case Paused:
                        // Works once per arming: setting capturePausedItem captures the item from
                        // the next Paused broadcast, and the flag is cleared once the item is
                        // taken.
                        if (capturePausedItem) {
                            pausedItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev647204.app656641.extra.CURRENT_ITEM");
                            capturePausedItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected abstract boolean showAd(Activity activity);
    protected abstract int getState();
    protected abstract boolean isReady(Activity activity);
    protected abstract boolean isLoaded();

    private Runnable pendingAction;

    protected void onAdShown(Activity activity) {
    }
    protected final void onAdFinished() {
        // The action also runs here for ON_DISMISSED, so whichever of finish or dismiss comes
        // first runs it and the other finds nothing left.
        if (getState() == InterstitialState.ON_FINISHED || getState() == InterstitialState.ON_DISMISSED) {
            runPendingAction();
        }
        AdManager.preload();
    }
    protected final void onAdDismissed() {
        if (getState() == InterstitialState.ON_DISMISSED) {
            runPendingAction();
        }
        AdManager.preload();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later callback in the same show call finds nothing to
            // run.
            pendingAction = null;
        }
    }

    /**
     * Returns whether showAd succeeded; on failure the action still runs, so the caller's flow
     * goes on without the ad.
     */
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == InterstitialState.IMMEDIATE) {
            runPendingAction();
            AdManager.preload();
        }
        boolean success = showAd(activity);
        if (success == false || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdManager.preload();
        }
        return success;
    }
}
