/*
 * Repeats its task every 500 ms on the main looper by reposting itself from run() until stop() is
 * called.
 */
package com.lanretec.doasholat.carasholat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second, from start() to stop().
 */
public class Blinker implements Runnable
{
    private static final long INTERVAL_MILLIS = 500;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start() while running would post a second loop, so it is ignored.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // stop() removes the pending post, and this check also ends any run already queued after
        // stopping.
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
