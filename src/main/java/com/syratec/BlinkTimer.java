/*
 * Calls the given runnable every half second on the main looper: startBlinking posts the first
 * tick one interval later, each tick runs the runnable and reposts itself, and stopBlinking
 * removes the pending tick, which ends the chain.
 */
package com.syratec;

import android.os.Handler;
import android.os.Looper;

/** Runs the runnable it is given twice a second on the main thread, between startBlinking and stopBlinking. */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    public void startBlinking() {
        // Removing any pending tick first means a second startBlinking restarts the one chain
        // instead of running two at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
