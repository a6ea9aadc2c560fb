package com.lenovo.RPSFeedback.sdk.util;

import android.util.Log;

/**
 * Log wrapper of the SDK. Test mode (verbose request logging) is on when the "RPSFeedback" tag is
 * loggable at DEBUG.
 */
public class TLog {
    private static final String PREFIX = "RPS-";

    public static void v(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }

    public static boolean isTestMode() {
        return Log.isLoggable("RPSFeedback", Log.DEBUG);
    }
}
