/*
 * Wraps one private SharedPreferences file per package, named about_update_ followed by the
 * package name. The six update fields are written and removed together, and the presence of
 * version_code marks them as stored. Every setter commits before returning, so a later read sees
 * the value at once. new_version_code, the manual flag and the prompt state are kept apart from
 * the update fields and survive clearUpdateInfo.
 */
package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lenovoabout.utils.UpdateInfo;

/**
 * Per-package store of the last update found on the server and of the prompt state.
 */
public class UpdatePreferences {
  SharedPreferences preferences;

  public UpdatePreferences(Context context, String packageName) {
    preferences = context.getSharedPreferences("about_update_" + packageName, Context.MODE_PRIVATE);
  }

  /**
   * null when no update is stored.
   */
  public UpdateInfo getLastUpdateInfo() {
    // Only version_code decides presence. The other keys fall back to their defaults: a null
    // package name and empty strings.
    if (!preferences.contains("version_code")) {
      return null;
    }
    UpdateInfo info = new UpdateInfo();
    info.packageName = preferences.getString("package_name", null);
    info.versionCode = preferences.getInt("version_code", 0);
    info.versionName = preferences.getString("version_name", "");
    info.fileSize = preferences.getString("file_size", "");
    info.description = preferences.getString("description", "");
    info.downloadUrl = preferences.getString("download_url", "");
    return info;
  }

  public void setUpdateInfo(UpdateInfo info) {
    // commit writes on the calling thread and returns only when done, unlike apply.
    preferences.edit().putString("package_name", info.packageName).putInt("version_code", info.versionCode)
        .putString("version_name", info.versionName).putString("file_size", info.fileSize)
        .putString("description", info.description).putString("download_url", info.downloadUrl).commit();
  }

  public void clearUpdateInfo() {
    // Removes exactly the keys setUpdateInfo writes; the caller resets new_version_code
    // separately.
    preferences.edit().remove("package_name").remove("version_code").remove("version_name").remove("file_size")
        .remove("description").remove("download_url").commit();
  }

  public void setNewVersionCode(int versionCode) {
    preferences.edit().putInt("new_version_code", versionCode).commit();
  }

  public int getNewVersionCode() {
    // 0 when no check has stored a version yet, the same value onResult stores for "nothing
    // newer".
    return preferences.getInt("new_version_code", 0);
  }

  public void setManualCheck(boolean manual) {
    preferences.edit().putBoolean("manual_check", manual).commit();
  }

  public boolean isManualCheck() {
    return preferences.getBoolean("manual_check", false);
  }

  public void setPromptEnabled(boolean enabled) {
    preferences.edit().putBoolean("prompt_enabled", enabled).commit();
  }

  public boolean isPromptEnabled() {
    // Prompts count as on until setPromptEnabled(false) is stored.
    return preferences.getBoolean("prompt_enabled", true);
  }

  public void setPromptedVersion(int versionCode) {
    preferences.edit().putInt("prompted_version", versionCode).commit();
  }

  public int getPromptedVersion() {
    // 0 means no version has been prompted yet, so any positive server version is newer.
    return preferences.getInt("prompted_version", 0);
  }
}
