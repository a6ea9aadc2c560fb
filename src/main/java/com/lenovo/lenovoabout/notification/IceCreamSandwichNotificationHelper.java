/*
 * Builds a notification from the shared builder setup in HoneycombNotificationHelper plus a
 * progress bar, in one static call that returns the finished notification.
 */
package com.lenovo.lenovoabout.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * As HoneycombNotificationHelper, with a progress bar (API 14+).
 */
class IceCreamSandwichNotificationHelper {
  @SuppressWarnings("deprecation")
  static Notification build(Context context, Notification n, CharSequence title, CharSequence text,
      CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon, int progressMax, int progress, boolean indeterminate) {
    // getNotification is the pre-API-16 way to finish a builder, hence the deprecation suppression
    // on the method. With indeterminate true, the bar runs without a fixed position.
    return HoneycombNotificationHelper.builder(context, n, title, text, info, contentView, number,
        contentIntent, deleteIntent, largeIcon).setProgress(progressMax, progress, indeterminate).getNotification();
  }
}
