/*
 * Calls a Runnable every 500 ms on the main thread between start and stop. The first call comes
 * 500 ms after start, and start while already running adds no second loop.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread until stopped. */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending loop ends the chain; a later start begins it again.
        handler.removeCallbacks(loop);
    }
}
