/*
 * Repeats a callback on the main looper: start() posts a runnable that runs the tick and posts
 * itself again, and stop() removes it.
 */
package com.calvotia.rezpectordev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). start() while running
 * and stop() while stopped do nothing.
 */
public class BlinkTimer
{
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Guards start(), since a second post while running would make the ticks come twice as often.
     */
    private boolean running;

    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            // Reposting after the tick means the first tick comes one interval after start(), not
            // at once.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        if (!running)
        {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(loop);
    }
}
