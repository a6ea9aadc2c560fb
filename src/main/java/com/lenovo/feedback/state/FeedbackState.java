package com.lenovo.feedback.state;

/**
 * Process-wide UI mode flags of the feedback screens.
 */
public class FeedbackState {
    public static boolean notificationCenter = false;
    public static boolean backButtonAllowed = true;
    public static boolean fromNotification = false;
    public static boolean normalMode = true;
    public static boolean needRefresh = false;
    public static boolean hideActionBar = false;
}
