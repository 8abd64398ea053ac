/*
 * Repeats a callback on the main looper: start() posts the first tick half a second out, so the
 * callback does not run at once, and each tick runs the callback and then reposts itself until
 * stop() removes the pending tick.
 */
package com.evretec.laser.sounds;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every half second on the main thread between start() and stop(). */
public class BlinkHelper {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // The flag keeps a second start() from posting a parallel chain that would double the
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
