// Stand-in for the analytics SDK, which is not served: every call does nothing.
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void initialize(Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackResume(Context context) {
    }

    public void trackPause(Context context) {
    }
}
