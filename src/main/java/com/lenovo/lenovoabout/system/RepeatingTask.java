/*
 * Runs a task over and over on the Handler's thread: first after one interval, then one interval
 * after each run ends, until stop is called.
 */
package com.lenovo.lenovoabout.system;

import android.os.Handler;

public class RepeatingTask {

    /**
     * Bound to the looper of the thread that constructs this object, which must have one; the task
     * runs on that thread.
     */
    Handler handler = new Handler();
    
    long interval;
    
    boolean running = false;
    
    Runnable task;
    
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Removes any other pending post before rescheduling, so at most one post stays
            // queued.
            handler.removeCallbacks(runnable);
            // Checked after task.run, so a stop() called from inside the task ends the cycle.
            if ( running ) {
                handler.postDelayed(runnable, interval);
            }
        }
    };
    
    public RepeatingTask(Runnable task, long every) {
        this.task = task;
        this.interval = every;
    }
    
    public void start() {
        // Repeated start calls while running do nothing, so the pending delay is not restarted.
        if ( !running ) {
            running = true;
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, interval);
        }
    }
    
    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
