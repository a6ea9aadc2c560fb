/*
 * Drives one update row for a given package from three sources: the status from UpdateStatus, the
 * stored update info and new version code from UpdatePreferences, and the installed version from
 * AppInfo. checkForUpdate turns them into the cached updateStatus and the row's text. The
 * anonymous UpdateManager and DefaultUpdateInspector subclasses call it whenever a download or
 * check starts or ends, so the row redraws on each transition. onCreate may start an automatic
 * check, discards stale stored info, draws the row and sets a click handler that checks when idle
 * or downloads when an update is available.
 */
package com.lenovo.lenovoabout;

import android.util.Log;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.core.UpdateManager;
import com.lenovo.lenovoabout.update.AppInfo;
import com.lenovo.lenovoabout.update.DefaultUpdateInspector;
import com.lenovo.lenovoabout.update.UpdateInspector;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.update.UpdateStatus;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.utils.UpdateInfo;

import java.io.File;

public class UpdateItem implements UpdateChecker {

  LenovoAboutActivity activity;
  ListItemView view;
  UpdateManager updateManager;
  AppInfo downloadHelper;
  UpdateInspector installTask;
  UpdateStatus statusHelper;
  UpdatePreferences updateChecker;
  String packageName;

  // 1: idle, 2: checking, 3: downloading, 4: update available
  int updateStatus = 1;
  /**
   * When true the status replaces the title and the summary is hidden; when false the title holds
   * the app name and the status goes in the summary. The constructor argument overrides this
   * default.
   */
  boolean showStatusOnTitle = true;

  public UpdateItem(LenovoAboutActivity activity,
                    ListItemView view,
                    String packageName,
                    boolean showStatusOnTitle) {
    this.activity = activity;
    this.view = view;
    this.packageName = packageName;
    this.showStatusOnTitle = showStatusOnTitle;

    // updateStatus only caches what checkForUpdate last read from statusHelper; the click handler
    // decides from that cached value.
    this.statusHelper = UpdateStatus.get(packageName);
    this.updateChecker = new UpdatePreferences(this.activity, packageName);
    this.downloadHelper = new AppInfo(this.activity, packageName);
    this.updateManager = new UpdateManager(this.activity, packageName) {
      @Override
      public void onDownloadStart() {
        checkForUpdate();
      }

      @Override
      public void onDownloadComplete(File downloaded) {
        checkForUpdate();
      }
    };
    this.installTask = new DefaultUpdateInspector(this.activity, packageName) {
      @Override
      public void onCheckStart() {
        checkForUpdate();
      }

      @Override
      public void onCheckComplete() {
        checkForUpdate();
      }
    };
  }

  /**
   * A new AppInfo makes checkForUpdate compare against the installed version read now rather than
   * at construction.
   */
  public void reloadDownloader() {
    downloadHelper = new AppInfo(activity, packageName);
    checkForUpdate();
  }

  @Override
  public void onCreate() {
    // shouldCheckUpdate excludes any package other than the host's, so only the host row checks
    // automatically.
    if (shouldCheckUpdate()) {
      installTask.prepareAutoCheck();
      installTask.checkUpdate(true, true);
    }

    UpdateInfo updateInfo = updateChecker.getLastUpdateInfo();
    // Stored info is dropped when missing or no longer newer: with installed version code 120 and
    // stored 120, the info is cleared and the new version code set to 0, so checkForUpdate's test
    // 0 > 120 fails.
    if (updateInfo == null || downloadHelper.versionCode >= updateInfo.getVersionCode()) {
      updateChecker.clearUpdateInfo();
      updateChecker.setNewVersionCode(0);
    }

    checkForUpdate();

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Without a network the click only shows a toast; the finally block still redraws the
          // row.
          if (!activity.networkHelper.isNetworkConnected()) {
            activity.toastHelper.showToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
            return;
          }

          // Clicks during a check (2) or download (3) are ignored.
          if (updateStatus == 2 ||
                  updateStatus == 3) {
            Log.d("LenovoAboutActivity", "tivCheckUpdate.onClick: in progress-" + updateStatus);
            return;
          }

          updateChecker.setManualCheck(true);

          activity.promptHelper.runWithPrompt("cmcc_prompt_btn", new Runnable() {
            @Override
            public void run() {
              // perform check update/install
              if (updateStatus == 4) {   // update available, download it
                // Info is re-read because it may have been cleared since checkForUpdate set state
                // 4; without it nothing is downloaded.
                UpdateInfo updateInfo = updateChecker.getLastUpdateInfo();
                if (updateInfo != null) {
                  updateManager.downloadUpdate();
                }
              } else if (updateStatus == 1) {   // idle
                // check update
                installTask.prepareManualCheck();
                installTask.checkUpdate(true, true);
              }
            }
          });
        } finally {
          checkForUpdate();
        }
      }
    });

    if (!showStatusOnTitle) {
      view.setTitle(downloadHelper.appName);
      view.setTitleVisibility(View.VISIBLE);
      view.setSummary(downloadHelper.versionName);
      view.setSummaryVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void checkForUpdate() {
    // For Cmcc or Row configs the method returns at once, leaving updateStatus and the row text as
    // they were.
    if (activity.aboutConfig.isCmcc() || activity.aboutConfig.isRow()) {
      return;
    }

    int status = statusHelper.getStatus();

    switch (status) {
      // idle
      case 1:
        updateStatus = 1;
        if (showStatusOnTitle) {
          showStatus(R.string.lenovo_about_update);
        } else {
          showStatus(downloadHelper.versionName);
        }
        UpdateInfo updateInfo = updateChecker.getLastUpdateInfo();
        // Both a newer stored version code and stored info are needed: new code 130 with installed
        // 120 and info present shows the update-now text and sets state 4; with no info the row
        // stays idle.
        boolean hasUpdate = updateChecker.getNewVersionCode() > downloadHelper.versionCode;
        if (hasUpdate && updateInfo != null) {
          showStatus(R.string.lenovo_about_update_now);
          updateStatus = 4;
        }
        break;

      // checking update
      case 2:
        updateStatus = 2;
        showStatus(R.string.ab_checking_update);
        break;

      // downloading update
      case 3:
        updateStatus = 3;
        showStatus(R.string.ab_downloading_update);
        break;

      // Any other status leaves updateStatus and the row unchanged.
      default:
        break;
    }
  }

  /**
   * Checks run in order and the first failing one returns false: config flag, network, host
   * package only, then, if only-Wifi is set, the result is whether Wifi is connected.
   */
  boolean shouldCheckUpdate() {
    if (!activity.aboutConfig.isAutoCheckUpdateOnAboutCreate()) {
      return false;
    }

    if (!activity.networkHelper.isNetworkConnected()) {
      return false;
    }

    if (!activity.getPackageName().equals(packageName)) {
      return false;
    }

    if (activity.aboutConfig.isAutoCheckUpdateOnlyWifi()) {
      return activity.networkHelper.isWifiConnected();
    }
    return true;
  }

  void showStatus(int statusResId) {
    view.setTitleVisibility(View.VISIBLE);
    if (showStatusOnTitle) {
      view.setTitle(statusResId);
      view.setSummaryVisibility(View.GONE);
    } else {
      view.setSummary(statusResId);
      view.setSummaryVisibility(View.VISIBLE);
    }
  }

  void showStatus(String statusTxt) {
    view.setTitleVisibility(View.VISIBLE);
    if (showStatusOnTitle) {
      view.setTitle(statusTxt);
      view.setSummaryVisibility(View.GONE);
    } else {
      view.setSummary(statusTxt);
      view.setSummaryVisibility(View.VISIBLE);
    }
  }
}
