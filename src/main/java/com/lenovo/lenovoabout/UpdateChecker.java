/*
 * Activity callback that can also be asked to run an update check.
 */
package com.lenovo.lenovoabout;

import com.lenovo.lenovoabout.ui.ActivityCallback;

public interface UpdateChecker extends ActivityCallback {
  void checkForUpdate();
}
