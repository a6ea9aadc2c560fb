package com.lenovo.feedback.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the feedback lists.
 */
public class TimeFormatter {

    /**
     * Time of a message in a conversation.
     */
    public static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Time of a row in the feedback list: only the clock time when it is today.
     */
    public static String formatTime(long time) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if (day.format(new Date(time)).equals(day.format(new Date()))) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        }
        return format(time);
    }

    /**
     * Last-update text of the pull header; empty when never updated (0).
     */
    public static String formatUpdateTime(long time) {
        return time <= 0 ? "" : format(time);
    }
}
