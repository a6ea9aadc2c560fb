/*
 * Wraps one Notification.Builder so a caller can add actions and an expanded style before
 * building. The constructor fills the builder from HoneycombNotificationHelper, then adds
 * progress, chronometer, priority and sub text. addAction and the add...Style methods change that
 * same builder, and build ends it. Each style attaches itself to the builder in its constructor.
 * If more than one style is added, the last one replaces the earlier ones.
 */
package com.lenovo.lenovoabout.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * As IceCreamSandwichNotificationHelper, with priority, sub text, actions and styles (API 16+).
 */
class JellyBeanNotificationBuilder {
  /**
   * Shared builder: every method below writes to it, so all of them must run before build.
   */
  Notification.Builder b;

  JellyBeanNotificationBuilder(Context context, Notification n, CharSequence title, CharSequence text,
      CharSequence info, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon, int progressMax, int progress, boolean indeterminate,
      boolean useChronometer, int priority, CharSequence subText) {
    b = HoneycombNotificationHelper.builder(context, n, title, text, info, contentView, number, contentIntent,
        deleteIntent, largeIcon).setProgress(progressMax, progress, indeterminate)
        .setUsesChronometer(useChronometer).setPriority(priority).setSubText(subText);
  }

  @SuppressWarnings("deprecation")
  void addAction(int icon, CharSequence title, PendingIntent intent) {
    b.addAction(icon, title, intent);
  }

  void addBigTextStyle(CharSequence bigContentTitle, boolean useSummary, CharSequence summaryText,
      CharSequence bigText) {
    // Passing b to the style constructor registers the style on the builder, so nothing needs to
    // keep the local after the method returns.
    Notification.BigTextStyle style = new Notification.BigTextStyle(b).setBigContentTitle(bigContentTitle)
        .bigText(bigText);
    // Summary text is set only when asked: a false useSummary leaves the summary unset even when
    // summaryText is given.
    if (useSummary) {
      style.setSummaryText(summaryText);
    }
  }

  void addInboxStyle(CharSequence bigContentTitle, boolean useSummary, CharSequence summaryText,
      ArrayList<CharSequence> lines) {
    Notification.InboxStyle style = new Notification.InboxStyle(b).setBigContentTitle(bigContentTitle);
    if (useSummary) {
      style.setSummaryText(summaryText);
    }
    // Each CharSequence becomes one inbox line in list order; an empty list gives a style with
    // only its title.
    for (CharSequence line : lines) {
      style.addLine(line);
    }
  }

  void addBigPictureStyle(CharSequence bigContentTitle, boolean useSummary, CharSequence summaryText,
      Bitmap bigPicture, Bitmap bigLargeIcon, boolean bigLargeIconSet) {
    Notification.BigPictureStyle style = new Notification.BigPictureStyle(b).setBigContentTitle(bigContentTitle)
        .bigPicture(bigPicture);
    // The flag separates leaving the large icon alone from setting it, so even a null bigLargeIcon
    // is passed on when bigLargeIconSet is true.
    if (bigLargeIconSet) {
      style.bigLargeIcon(bigLargeIcon);
    }
    if (useSummary) {
      style.setSummaryText(summaryText);
    }
  }

  Notification build() {
    // Needs API 16, as this class does; the result carries whichever style was added last.
    return b.build();
  }
}
