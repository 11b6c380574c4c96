/*
 * Runs a Callback on the main thread at a fixed delay. start posts the first run, and each run
 * reposts itself before calling the callback. stop clears the flag and removes the pending run,
 * after which start can begin again.
 */
package app.media.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main thread every period until stopped; the first tick comes one period after
 * start.
 */
public class RepeatingTask implements Runnable {

    public interface Callback {
        void onTick();
    }

    /**
     * Bound to the main looper, so ticks arrive on the UI thread whichever thread calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private final long period;
    /**
     * Keeps a second start from posting a second chain of runs; it is not read in run.
     */
    private boolean running;

    private RepeatingTask(Callback callback, long period) {
        this.callback = callback;
        this.period = period;
    }

    public static RepeatingTask create(Callback callback, long period) {
        return new RepeatingTask(callback, period);
    }

    /**
     * Starting a running task changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, period);
        }
    }

    public void stop() {
        running = false;
        // Removes the pending run, so no tick comes after stop returns on the main thread.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Reposting first means a callback that calls stop() removes this new post and ends the
        // chain. The gap is measured from the start of each tick.
        handler.postDelayed(this, period);
        callback.onTick();
    }
}
