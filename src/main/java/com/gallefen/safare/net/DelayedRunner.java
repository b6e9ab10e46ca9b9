package com.gallefen.safare.net;

import android.os.Handler;

/**
 * Runs a task every delay milliseconds on the main thread while running is set; the starter posts
 * runnable once and sets running, and stop() ends the repeats.
 */
public class DelayedRunner {
    /**
     * Bound to the Looper of the constructing thread, so construct this on the main thread.
     */
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public long delay = 500;
    public boolean running;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    // Reposts itself only while running is set; stop() also removes a pending
                    // post.
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
