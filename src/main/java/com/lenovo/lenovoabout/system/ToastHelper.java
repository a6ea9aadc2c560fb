/*
 * Shows short toasts for string resources on the main thread, so it can be called from any thread,
 * and can be muted with setEnabled.
 */
package com.lenovo.lenovoabout.system;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    Context context;
    MainThreadRunner runner = new MainThreadRunner();
    boolean enabled = true;
    
    public ToastHelper(Context context) {
        this.context = context;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void showToast(final int toastResId) {
        // Checked at call time; disabling later does not cancel toasts that are already posted.
        if ( enabled ) {
            runner.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, toastResId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
