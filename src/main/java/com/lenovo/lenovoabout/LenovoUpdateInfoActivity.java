/*
 * Shows the new-version dialog for the package named in the launch intent, or for this app if none
 * is named, using the last update info stored in UpdatePreferences. The dialog is built once and
 * reused, and each new intent reloads the data and rebinds the content. The update button starts
 * UpdateManager's download only when a network is connected. Each dismissal stores the checkbox
 * state and the prompted version code and finishes the activity. Any exception while building or
 * showing the dialog also finishes it.
 */
package com.lenovo.lenovoabout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.core.UpdateManager;
import com.lenovo.lenovoabout.update.AppInfo;
import com.lenovo.lenovoabout.update.UpdatePreferences;
import com.lenovo.lenovoabout.system.NetworkChecker;
import com.lenovo.lenovoabout.system.ToastHelper;
import com.lenovo.lenovoabout.ui.AlertDialogBuilderFactory;
import com.lenovo.lenovoabout.utils.UpdateInfo;

public class LenovoUpdateInfoActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    aboutConfig = new AboutConfig(this);
    // setTheme runs before any dialog or view is created, so the theme applies to them.
    if ("dark".equals(aboutConfig.getTheme())) {
      setTheme(R.style.UpdateActivityTheme_Dark);
    } else {
      setTheme(R.style.UpdateActivityTheme_Light);
    }
    networkHelper = new NetworkChecker(this);
    toastHelper = new ToastHelper(this);
    loadIntentData();
    showUpdateDialog();
  }

  String packageName;
  UpdateInfo updateInfo;
  AboutConfig aboutConfig;
  NetworkChecker networkHelper;
  ToastHelper toastHelper;
  UpdatePreferences updatePreferences;
  AlertDialogBuilderFactory dialogBuilderFactory = new AlertDialogBuilderFactory();

  private void loadIntentData() {
    packageName = getIntent().getStringExtra("package_name");
    if (TextUtils.isEmpty(packageName)) {
      packageName = getPackageName();
    }
    appInfo = new AppInfo(this, packageName);
    updatePreferences = new UpdatePreferences(this, packageName);
    updateDownloader = new UpdateManager(this, packageName);
    // A null result here makes bindDialogContent throw, and showUpdateDialog then finishes the
    // activity.
    updateInfo = updatePreferences.getLastUpdateInfo();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Reloads for the new intent's package; the existing dialog is kept, and only its content and
    // title are bound again.
    loadIntentData();
    showUpdateDialog();
  }

  private void showUpdateDialog() {
    try {
      createDialog();
      bindDialogContent();
      bindDismissListener();
      dialog.show();
      ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (!networkHelper.isNetworkConnected()) {
            toastHelper.showToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
          } else {
            updateDownloader.downloadUpdate();
            dialog.dismiss();
          }
        }
      });
    } catch (Exception e) {
      finish();
    }
  }


  private void createDialog() {
    // The guard keeps one dialog per activity, and bindDialogContent reuses the views found here.
    if (dialog == null) {
      AlertDialog.Builder builder = dialogBuilderFactory.createBuilder(this, aboutConfig);
      builder.setTitle(appInfo.appName + " " + getString(R.string.SUS_FIND_NEW_VERSION));
      builder.setCancelable(true);
      builder.setNegativeButton(android.R.string.cancel, null);
      // After show, the button listener set in showUpdateDialog replaces this handler.
      builder.setPositiveButton(R.string.SUS_UPDATE, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (!networkHelper.isNetworkConnected()) {
            toastHelper.showToast(R.string.SUS_MSG_FAIL_NETWORKUNAVAILABLE);
          } else {
            updateDownloader.downloadUpdate();
            LenovoUpdateInfoActivity.this.dialog.dismiss();
          }
        }
      });
      View contentView = LayoutInflater.from(this).inflate(R.layout.ab_update_new_version_dialog, null);
      versionView = ((TextView) contentView.findViewById(R.id.tvVersionInfo));
      descriptionView = ((TextView) contentView.findViewById(R.id.tvDescription));
      promptCheckBox = ((CheckBox) contentView.findViewById(R.id.cbNewVersionPrompt));
      iconView = ((ImageView) contentView.findViewById(R.id.ivAppIcon));
      builder.setView(contentView);
      dialog = builder.create();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          updatePreferences.setPromptEnabled(promptCheckBox.isChecked());
          updatePreferences.setPromptedVersion(updateInfo.getVersionCode());
          finish();
        }
      });
    }
  }

  private void bindDismissListener() {
    // Set each time the dialog is shown. Cancel, Back and a started download all end here, so the
    // activity finishes whenever the dialog closes.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        updatePreferences.setPromptEnabled(promptCheckBox.isChecked());
        updatePreferences.setPromptedVersion(updateInfo.getVersionCode());
        finish();
      }
    });
  }

  private void bindDialogContent() {
    // fileSize holds a byte count as text; a null or non-numeric value throws here, and
    // showUpdateDialog then finishes the activity.
    String filesize = Formatter.formatFileSize(this, Long.parseLong(updateInfo.fileSize));
    String verName = getString(R.string.SUS_CURRENT_VERSION) + ":   " + appInfo.versionName + "\n";
    verName += getString(R.string.SUS_NEW_VERSION) + ":   " + updateInfo.getVersionName() + "\n";
    verName += getString(R.string.SUS_UPDATEVERPROMPT_VERSIZE) + filesize;
    versionView.setText(verName);
    // The title is set again because the builder's title applies only when the dialog is first
    // created.
    dialog.setTitle(appInfo.appName + " " + getString(R.string.SUS_FIND_NEW_VERSION));
    iconView.setImageDrawable(appInfo.getIcon());
    descriptionView.setText(updateInfo.description);
    // The checkbox starts from the stored preference, and its final state is written back on
    // dismiss.
    promptCheckBox.setChecked(updatePreferences.isPromptEnabled());
  }

  ImageView iconView;
  TextView versionView;
  TextView descriptionView;
  CheckBox promptCheckBox;
  Dialog dialog;
  AppInfo appInfo;
  UpdateManager updateDownloader;
}
