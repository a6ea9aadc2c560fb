/*
 * Downloads the update stored for one package and installs it, reporting through an ongoing
 * notification and toasts. downloadUpdate reads the last stored UpdateInfo and titles the
 * notification with the locally installed app's name. It then runs an UpdateDownloader whose
 * callbacks update the notification and call onDownloadStart, onDownloadProgress and
 * onDownloadComplete. Those hooks do nothing here; UpdateItem's subclass overrides two of them. On
 * success the notification is cancelled and the file goes to the installer.
 */
package com.lenovo.lenovoabout.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.notification.NotificationCompat;
import com.lenovo.lenovoabout.update.AppInfo;
import com.lenovo.lenovoabout.update.DefaultUpdateInspector;
import com.lenovo.lenovoabout.update.UpdateDownloader;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.update.UpdateNotifier;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.system.ToastHelper;
import com.lenovo.lenovoabout.utils.UpdateInfo;
import com.lenovo.lps.sus.SUS;

import java.io.File;

public class UpdateManager {
  Context context;
  String packageName;
  ToastHelper statusNotifier;
  UpdatePreferences updateInfoSource;
  UpdateInspector downloadChecker;
  UpdateNotifier notifier;
  AboutConfig config;

  public UpdateManager(Context context, String packageName) {
    this.context = context;
    this.packageName = packageName;

    this.updateInfoSource = new UpdatePreferences(this.context, packageName);
    this.downloadChecker = new DefaultUpdateInspector(this.context, this.packageName);
    this.notifier =  new UpdateNotifier(this.context, this.packageName);
    this.statusNotifier = new ToastHelper(this.context);
    this.config = new AboutConfig(this.context);
  }

  @TargetApi(11)
  public void downloadUpdate() {
    UpdateInfo updateInfo = updateInfoSource.getLastUpdateInfo();
    // Without stored update info the method logs and returns before any notification or download.
    if (updateInfo == null) {
      Log.e("UpdateManager", "downloadUpdate: NON-UpdateInfo Found!");
      return;
    }

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);

    AppInfo info =  downloadChecker.getLocalApp();
    builder.setOngoing(true);
    builder.setContentTitle(info.appName);
    builder.setContentText(context.getString(R.string.SUS_BTN_UPDATINGPROMPT));
    builder.setSmallIcon(R.drawable.ab_ic_notification_update_downoad);
    // The bar is indeterminate until the first progress callback.
    builder.setProgress(100, 0, true);

    UpdateDownloader downloader =  new UpdateDownloader(this.context) {
      @Override
      public void onStart() {
        super.onStart();

        // The hook runs before the toast and notification; UpdateItem's override uses it to redraw
        // its row.
        onDownloadStart();

        statusNotifier.showToast(R.string.SUS_NOTIFICATION_UPDATINGPROMPT);

        UpdateInfo updateInfo = updateInfoSource.getLastUpdateInfo();
        builder.setSubText(updateInfo.versionName);
        notifier.show(builder.build());
      }

      @Override
      public void onProgress(int progress, long totalSize) {
        super.onProgress(progress, totalSize);

        onDownloadProgress(progress, totalSize);

        // progress is drawn against a maximum of 100, so 45 shows the bar 45% full, now
        // determinate.
        builder.setProgress(100, progress, false);
        notifier.show(builder.build());
      }

      @Override
      public void onComplete(final File downloaded) {
        // The hook runs on both outcomes; a null file means the download failed and only a failure
        // toast follows.
        onDownloadComplete(downloaded);

        if (downloaded == null) {
          notifier.cancel();
          statusNotifier.showToast(R.string.SUS_MSG_UPDATE_EXCEPTION);
        } else {
          Log.d("UpdateManager", "downloader.onComplete: " + downloaded.getName());

          notifier.cancel();

          statusNotifier.showToast(R.string.SUS_MSG_DOWNLOADCOMPLETE);

          // Installation is handed to SUS.installAppExt on a new thread, off the callback's
          // thread.
          new Thread() {
            @Override
            public void run() {
              SUS.installAppExt(UpdateManager.this.context, downloaded.getAbsolutePath(),
                      UpdateManager.this.packageName, null, 3);
            }
          }.start();
        }
      }
    };

    downloader.download(updateInfoSource.getLastUpdateInfo());
  }

  public void onDownloadStart() {
  }

  public void onDownloadProgress(int progress, long totalSize) {
  }

  public void onDownloadComplete(File downloaded) {
  }
}
