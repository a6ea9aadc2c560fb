package com.lenovo.lenovoabout.ui;

/**
 * Lifecycle slices of the about activity that its helpers follow.
 */
public interface ActivityCallback {
  void onCreate();

  void onResume();

  void onPause();
}
