/*
 * Repeats a callback on the main looper: start posts the loop once, each run calls tick and
 * reposts itself while running stays true, and stop clears the flag and removes the pending post.
 */
package com.ixlevan.usaindiana;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
final class BlinkTimer {
    private static final long PERIOD_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, and the running check keeps a second
            // start from posting a second loop.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
