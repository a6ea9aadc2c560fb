/*
 * Queues Runnables on the main looper so callers on any thread can run UI work there; post returns
 * at once without waiting for the task.
 */
package com.lenovo.lenovoabout.system;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public void post(Runnable task) {
        mainHandler.post(task);
    }
}
