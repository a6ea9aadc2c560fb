/*
 * Keeps one notification slot per package: show replaces whatever the slot holds, and cancel
 * clears it.
 */
package com.lenovo.lenovoabout.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts and cancels the one update notification of a package.
 */
public class UpdateNotifier {
  NotificationManager notificationManager;
  int id;

  public UpdateNotifier(Context context, String packageName) {
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id is the package name's hash, so the same package always maps to the same slot. Two
    // names with equal hashes would share one slot.
    id = packageName.hashCode();
  }

  public void show(Notification notification) {
    notificationManager.notify(id, notification);
  }

  public void cancel() {
    notificationManager.cancel(id);
  }
}
