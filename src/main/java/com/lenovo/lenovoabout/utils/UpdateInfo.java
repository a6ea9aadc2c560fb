package com.lenovo.lenovoabout.utils;

/**
 * The update server's answer for one package: the newest version it holds.
 */
public class UpdateInfo {
  public int versionCode;
  public String versionName;
  /** Decimal byte count of the APK. */
  public String fileSize;
  public String description;
  public String downloadUrl;
  public String packageName;

  public int getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }
}
