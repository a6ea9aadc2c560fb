/*
 * Copies time, icon, ticker, sound, vibration, lights and defaults from a given Notification into
 * a Notification.Builder, adds the passed title, texts, content view, intents, large icon and
 * number, and turns three flag bits into builder settings. build chains builder with
 * getNotification, so both give the same settings.
 */
package com.lenovo.lenovoabout.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Builds a notification through Notification.Builder (API 11+) from the fields NotificationCompat
 * collected.
 */
class HoneycombNotificationHelper {
  /**
   * The passed notification is only read, never changed.
   */
  static Notification.Builder builder(Context context, Notification n, CharSequence title, CharSequence text,
      CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon) {
    // Only the ongoing, only-alert-once and auto-cancel bits are tested one by one; other bits of
    // n.flags are not carried over.
    return new Notification.Builder(context).setWhen(n.when).setSmallIcon(n.icon, n.iconLevel)
        .setContent(contentView).setTicker(n.tickerText).setSound(n.sound, n.audioStreamType)
        .setVibrate(n.vibrate).setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
        .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(n.defaults)
        .setContentTitle(title).setContentText(text).setContentInfo(info).setContentIntent(contentIntent)
        .setDeleteIntent(deleteIntent).setLargeIcon(largeIcon).setNumber(number);
  }

  /**
   * getNotification is deprecated on later platform levels; the annotation silences that warning.
   */
  @SuppressWarnings("deprecation")
  static Notification build(Context context, Notification n, CharSequence title, CharSequence text,
      CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon) {
    return builder(context, n, title, text, info, contentView, number, contentIntent, deleteIntent, largeIcon)
        .getNotification();
  }
}
