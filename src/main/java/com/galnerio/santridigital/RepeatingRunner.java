package com.galnerio.santridigital;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every intervalMillis while running is set; post task to
 * start it.
 */
public class RepeatingRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable task;
    public boolean running;
    public long intervalMillis = 500L;

    public RepeatingRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override public void run() {
                if (running) {
                    runnable.run();
                    // It reschedules only after a run while running holds, so clearing running
                    // ends the loop at the next tick. intervalMillis is read anew each time.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
