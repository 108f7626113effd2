/*
 * Repeats a task every 500 ms on the main thread. Each tick runs the task and then posts itself
 * again, until stop() removes the pending tick.
 */
package com.mivorio.dev137436.app253562;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop().
 */
public class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // Removing the tick first keeps repeated start() calls from running two chains at once.
        // The first run comes 500 ms after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
