/*
 * Calls a task on the main looper every half second through a runnable that posts itself again
 * after each run; start() posts the first run and stop() removes the pending post, which ends the
 * chain.
 */
package com.garlenix.yassenmichary;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Only keeps start() from posting a second chain; the tick itself never reads this flag.
     */
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
