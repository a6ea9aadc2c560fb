/*
 * Reads one package's PackageManager entry once, at construction, into public fields. The icon is
 * instead loaded on each getIcon call.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * Label, version and icon of one installed package. A package that is not installed has version
 * code 0 and empty names.
 */
public class AppInfo {
  Context context;
  String packageName;
  public String appName = "";
  public String versionName = "";
  public int versionCode = 0;

  public AppInfo(Context context) {
    // The one-argument form describes the calling app itself.
    this(context, context.getPackageName());
  }

  public AppInfo(Context context, String packageName) {
    this.context = context;
    this.packageName = packageName;
    PackageManager pm = context.getPackageManager();
    try {
      // Flags 0 asks for no extra data; only the version name, version code and label are taken
      // from the result.
      PackageInfo info = pm.getPackageInfo(packageName, 0);
      versionName = info.versionName;
      versionCode = info.versionCode;
      // loadLabel gives a CharSequence, turned into a String here for the public field.
      appName = String.valueOf(info.applicationInfo.loadLabel(pm));
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

  public Drawable getIcon() {
    PackageManager pm = context.getPackageManager();
    try {
      return pm.getApplicationIcon(packageName);
    } catch (PackageManager.NameNotFoundException e) {
      // Falls back to the system's generic activity icon, so a missing package still yields a
      // Drawable instead of an exception.
      return pm.getDefaultActivityIcon();
    }
  }
}
