package com.lenovo.lenovoabout.update;

import java.util.HashMap;

/**
 * Process-wide update state of one package: 1 idle, 2 checking, 3 downloading. The inspector and
 * the downloader write it, the update rows poll it.
 */
public class UpdateStatus {
  static final HashMap<String, UpdateStatus> statuses = new HashMap<String, UpdateStatus>();

  volatile int status = 1;

  public static synchronized UpdateStatus get(String packageName) {
    UpdateStatus status = statuses.get(packageName);
    if (status == null) {
      status = new UpdateStatus();
      statuses.put(packageName, status);
    }
    return status;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }
}
