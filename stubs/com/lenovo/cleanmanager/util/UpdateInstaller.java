// Stand-in for the self-update service, which is not available: starting an update does nothing.
package com.lenovo.cleanmanager.util;

import android.app.Activity;

public class UpdateInstaller {

    public static void startUpdate(Activity activity) {
    }
}
