/*
 * Stores the about screen's settings in the private "about_config" preferences, with defaults from
 * system properties, resources and literals. Setters write into one lazily created editor and
 * return this for chaining, and nothing is saved until commit. commit applies the batch, drops the
 * editor, lets checkConfigs force dependent settings off, then re-registers the repeating
 * broadcast alarm. Getters read the preferences directly, so setter values are not seen until they
 * are applied.
 */
package com.lenovo.lenovoabout.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.system.SystemProps;

public class AboutConfig {
  Context context;
  SharedPreferences preferences;
  SharedPreferences.Editor editor;

  /**
   * Read from system properties once, when the class is loaded; each serves as the default when
   * its preference key is absent, so a stored value overrides it.
   */
  public static final boolean defaultRow = SystemProps.isRowRegion();
  public static final boolean defaultCmcc = SystemProps.isCmccOperator();
  public static final boolean defaultCta = SystemProps.isCtaEnabled();
  public static final boolean defaultBackgroundData = SystemProps.isBackgroundDataEnabled();

  boolean debugMode;

  public AboutConfig(Context context) {
    this.context = context;
    preferences = this.context.getSharedPreferences("about_config", Context.MODE_PRIVATE);
    // The resource value is only the fallback for the debug_mode key in isDebugMode.
    this.debugMode = this.context.getResources().getBoolean(R.bool.ab_debug_mode);
  }

  /**
   * One editor is created lazily and shared by every setter until commit, so chained setters
   * collect into a single batch.
   */
  SharedPreferences.Editor getEditor() {
    if (editor == null) {
      editor = preferences.edit();
    }
    return editor;
  }

  /**
   * Only ensures the editor exists; setters create it themselves, so calling edit first is
   * optional.
   */
  public AboutConfig edit() {
    getEditor();
    return this;
  }

  public void commit() {
    getEditor().apply();
    // Dropping the editor after apply means checkConfigs starts a new batch.
    editor = null;

    // Order matters: apply has already updated the in-memory preferences, so checkConfigs reads
    // the new values, and the alarm is set after checkConfigs so a time it resets to -1 leaves the
    // alarm cancelled.
    checkConfigs();
    setAutoCheckAlarm();
  }

  private void checkConfigs() {
    boolean row = isRow();
    boolean cmcc = isCmcc();
    boolean background_data = isBackgroundDataEnabled();
    boolean cta = isCta();

    // Both flags set together is only logged; neither is changed.
    if (row && cmcc) {
      Log.e("AboutConfig", "commit: both row and cmcc");
    }

    boolean auto = isAutoCheckUpdateOnAboutCreate();
    boolean wifi = isAutoCheckUpdateOnWifiConnected();
    long alarm = getAutoCheckUpdateAlarmTime();

    // Any of Row, Cmcc, Cta or disabled background data turns off both automatic checks and the
    // alarm; for example, Cta true with a stored alarm time of 3600000 rewrites it to -1.
    if ((row || cmcc) || !background_data || cta) {
      if (auto) {
        Log.e("AboutConfig", "commit: auto_check_update_on_about_create should be false when row or cmcc.");
        setAutoCheckUpdateOnAboutCreate(false);
      }

      if (wifi) {
        Log.e("AboutConfig", "commit: auto_check_update_on_wifi_connected should be false when row or cmcc.");
        setAutoCheckUpdateOnWifiConnected(false);
      }

      if (alarm > 0) {
        Log.e("AboutConfig", "commit: auto_check_update_alarm_time < 0 when row or cmcc.");
        setAutoCheckUpdateAlarmTime(-1);
      }
    }

    // The check-update row is hidden for Row, Cmcc or Cta, but background data does not affect it.
    if ((row || cmcc || cta) && isShowCheckUpdate()) {
      Log.e("AboutConfig", "checkConfigs: CheckUpdate is invisible");
      setShowCheckUpdate(false);
    }

    if (row && isShowFeedback()) {
      Log.e("AboutConfig", "checkConfigs: Feedback is invisible");
      setShowFeedback(false);
    }

    // Row also sets qq_group and weibo to empty strings.
    if (row) {
      setQqGroup("");
      setWeibo("");
    }

    if (!isShowCheckUpdate()) {
      setAutoCheckUpdateOnAboutCreate(false);
    }

    // Applies the changes made above but leaves this editor set, so later setters add to it until
    // the next commit.
    getEditor().apply();
  }

  public boolean isDebugMode() {
    return preferences.getBoolean("debug_mode", debugMode);
  }

  public String getWebsite() {
    return preferences.getString("website", "");
  }

  /**
   * Base URL of the update server, e.g. http://127.0.0.1:8780.
   */
  public String getUpdateServer() {
    // A stored update_server wins; otherwise the string resource is used.
    return preferences.getString("update_server", context.getString(R.string.ab_update_server));
  }

  public String getTheme() {
    return preferences.getString("theme", "light");
  }

  public AboutConfig setActionBarTheme(int theme) {
    getEditor().putInt("actionbar_theme", theme);
    return this;
  }

  public int getActionBarTheme() {
    // -1 means no value has been stored.
    return preferences.getInt("actionbar_theme", -1);
  }

  @Deprecated
  public AboutConfig setRow(boolean row) {
    getEditor().putBoolean("row", row);
    return this;
  }

  public boolean isRow() {
    return preferences.getBoolean("row", defaultRow);
  }

  public boolean isCta() {
    return preferences.getBoolean("cta", defaultCta);
  }

  public boolean isBackgroundDataEnabled() {
    return preferences.getBoolean("background_data_enable", defaultBackgroundData);
  }

  public AboutConfig setShowFeedback(boolean showFeedback) {
    getEditor().putBoolean("show_feedback", showFeedback);
    return this;
  }

  public boolean isShowFeedback() {
    return preferences.getBoolean("show_feedback", true);
  }

  public AboutConfig setShowCheckUpdate(boolean showCheckUpdate) {
    getEditor().putBoolean("show_check_update", showCheckUpdate);
    return this;
  }

  public boolean isShowCheckUpdate() {
    return preferences.getBoolean("show_check_update", true);
  }

  @Deprecated
  public AboutConfig setCmcc(boolean cmcc) {
    getEditor().putBoolean("cmcc", cmcc);
    return this;
  }

  public boolean isCmcc() {
    return preferences.getBoolean("cmcc", defaultCmcc);
  }

  public AboutConfig setAutoCheckUpdateOnAboutCreate(boolean auto) {
    getEditor().putBoolean("auto_check_update_on_about_activity_create", auto);
    return this;
  }

  public boolean isAutoCheckUpdateOnAboutCreate() {
    return preferences.getBoolean("auto_check_update_on_about_activity_create", true);
  }

  public AboutConfig setAutoCheckUpdateOnWifiConnected(boolean auto) {
    getEditor().putBoolean("auto_check_update_on_wifi_connected", auto);
    return this;
  }

  public boolean isAutoCheckUpdateOnWifiConnected() {
    return preferences.getBoolean("auto_check_update_on_wifi_connected", false);
  }

  public boolean isAutoCheckUpdateOnlyWifi() {
    return preferences.getBoolean("auto_check_update_only_wifi", true);
  }

  public AboutConfig setChannel(String channel) {
    getEditor().putString("channel", channel);
    return this;
  }

  public String getChannel() {
    return preferences.getString("channel", "all");
  }

  public String getSecondPackageName() {
    // Returns null when no second package has been stored.
    return preferences.getString("second_package_name", null);
  }

  public AboutConfig setAppIcon(int iconResId) {
    getEditor().putInt("app_icon", iconResId);
    return this;
  }

  public int getAppIcon() {
    return preferences.getInt("app_icon", -1);
  }

  public int getUpdateStatusBarIcon() {
    int iconResId = R.drawable.ab_ic_notification_update_downoad;
    // The bundled drawable is the default when no icon id is stored.
    return preferences.getInt("icon_update_status_bar", iconResId);
  }

  public AboutConfig setEmail(String email) {
    getEditor().putString("email", email);
    return this;
  }

  public String getEmail() {
    return preferences.getString("email", "");
  }

  public AboutConfig setQqGroup(String qqGroup) {
    getEditor().putString("qq_group", qqGroup);
    return this;
  }

  public String getQqGroup() {
    return preferences.getString("qq_group", "");
  }

  public AboutConfig setWeibo(String weiboUrl) {
    getEditor().putString("weibo", weiboUrl);
    return this;
  }

  public String getWeibo() {
    return preferences.getString("weibo", "");
  }

  public AboutConfig setWeiboUrl(String weiboUrl) {
    getEditor().putString("weibo_url", weiboUrl);
    return this;
  }

  public String getWeiboUrl() {
    return preferences.getString("weibo_url", "");
  }

  void cancelAutoCheckAlarm() {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.cancel(createAlarmIntent());
  }

  /**
   * getBroadcast with the same action and request code and no extras yields a matching
   * PendingIntent, so the one built for cancel refers to the alarm set earlier.
   */
  private PendingIntent createAlarmIntent() {
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 12,
            new Intent("android.intent.action.START_SUS_Update"), 0);
    return pendingIntent;
  }

  /**
   * Cancelling first leaves at most one repeating alarm. A time of 0 or less disables the alarm.
   * ELAPSED_REALTIME does not wake the device. For example, 3600000 fires one hour from now and
   * then hourly.
   */
  void setAutoCheckAlarm() {
    cancelAutoCheckAlarm();
    long interAlarm = getAutoCheckUpdateAlarmTime();
    if (interAlarm > 0) {
      Log.d("AboutConfig", "setAutoCheckUpdateAlarm");
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      am.setRepeating(AlarmManager.ELAPSED_REALTIME,
              SystemClock.elapsedRealtime() + interAlarm,
              interAlarm, createAlarmIntent());
    }
  }

  public AboutConfig setAutoCheckUpdateAlarmTime(long interMillis) {
    getEditor().putLong("auto_check_update_alarm_time", interMillis);
    return this;
  }

  public long getAutoCheckUpdateAlarmTime() {
    // The default -1 keeps setAutoCheckAlarm from registering any alarm.
    return preferences.getLong("auto_check_update_alarm_time", -1);
  }
}
