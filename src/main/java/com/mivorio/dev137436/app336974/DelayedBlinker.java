package com.mivorio.dev137436.app336974;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis while running; the caller posts blinkTask and sets running, and
 * removes it to stop.
 */
public final class DelayedBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    boolean running;
    final Runnable blinkTask;

    public DelayedBlinker(final Runnable task) {
        blinkTask = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
