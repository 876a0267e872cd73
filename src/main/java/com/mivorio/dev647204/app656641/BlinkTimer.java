/*
 * Repeats a task every 500 ms on the main looper: start() schedules the first run half a second
 * later, and each run reposts itself until stop() removes it.
 */
package com.mivorio.dev647204.app656641;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start and stop.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Removing first keeps a repeated start() from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
