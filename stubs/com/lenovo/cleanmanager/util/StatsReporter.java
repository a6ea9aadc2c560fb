// Stand-in for the usage-statistics reporter, whose service is not available: every call does nothing.
package com.lenovo.cleanmanager.util;

import android.content.Context;

public class StatsReporter {

    public static void reportCleanClick(Context context) {
    }

    public static void reportLaunch(Context context) {
    }

    public static void reportSafeCenterClick(Context context) {
    }

    public static void reportResume(Context context) {
    }

    public static void reportPause(Context context) {
    }
}
