/*
 * Sends every message to android.util.Log at debug, info or error level under a tag made of
 * "Feedback-" and either the simple name of the given class or the given string. The overloads
 * differ only in level, tag source and an optional Throwable: log and d give the same debug
 * output, and e, logError and logException with a class give the same error output.
 */
package com.lenovo.feedback.util;

import android.util.Log;

/**
 * Log wrapper of the feedback module: the tag is the class's simple name or the given string.
 */
public class Logger {
    private static final String PREFIX = "Feedback-";

    /**
     * getSimpleName drops the package, so classes with equal simple names share a tag, and an
     * anonymous class, whose simple name is empty, logs under "Feedback-" alone.
     */
    private static String tag(Class<?> clazz) {
        return PREFIX + clazz.getSimpleName();
    }

    public static void log(Class<?> clazz, String msg) {
        Log.d(tag(clazz), msg);
    }

    public static void log(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void log(Class<?> clazz, String msg, Throwable tr) {
        Log.d(tag(clazz), msg, tr);
    }

    public static void d(Class<?> clazz, String msg) {
        Log.d(tag(clazz), msg);
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void e(Class<?> clazz, String msg) {
        Log.e(tag(clazz), msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }

    public static void logError(Class<?> clazz, String msg) {
        Log.e(tag(clazz), msg);
    }

    public static void logError(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), msg, tr);
    }

    public static void logException(Class<?> clazz, String msg, Throwable tr) {
        Log.e(tag(clazz), msg, tr);
    }
}
