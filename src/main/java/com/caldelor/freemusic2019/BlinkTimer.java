/*
 * start() posts the runner once; the runner runs the tick and reposts itself 500 ms later for as
 * long as running stays set, and stop() clears the flag and drops any pending post, so a later
 * start() begins a fresh chain.
 */
package com.caldelor.freemusic2019;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final int INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(runner);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runner);
    }
}
