package com.renvovik.kambi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms while started.
 */
public class BlinkTimer {

    private static final long BLINK_INTERVAL_MSECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, BLINK_INTERVAL_MSECS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    // Starting again while started keeps a single tick going
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, BLINK_INTERVAL_MSECS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
