package com.lenovo.RPSFeedback.sdk.config.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.RPSFeedback.sdk.model.local.UserInfo;

/**
 * Local settings of the SDK: the feedback server's base URL, the application key and the stored
 * user. The base URL is the string resource fb_rps_host unless the preference "host" of the
 * "RPSFeedbackLocal" preferences names another (no trailing "/").
 */
public class LocalConfigManager {
    private static final String PREFS = "RPSFeedbackLocal";
    private static final String SDK_VERSION = "1.0";

    private final Context context;

    public LocalConfigManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getRpsFeedbackHost() {
        String host = prefs().getString("host", context.getString(R.string.fb_rps_host));
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    public String getApplicationToken() {
        return context.getString(R.string.fb_rps_app_key);
    }

    /**
     * Stores the user; false if it could not be written.
     */
    public boolean setUserInfo(UserInfo userInfo) {
        return prefs().edit()
                .putString("loginID", userInfo.getLoginID())
                .putString("loginIDType", userInfo.getLoginIDType())
                .putString("name", userInfo.getName())
                .putString("email", userInfo.getEmail())
                .putString("phone", userInfo.getPhone())
                .putString("qq", userInfo.getQq())
                .commit();
    }

    public void clearUserInfo() {
        prefs().edit().remove("loginID").remove("loginIDType").remove("name").remove("email")
                .remove("phone").remove("qq").commit();
    }

    /**
     * The stored user, or null when none is set.
     */
    public UserInfo getUserInfo() {
        SharedPreferences p = prefs();
        if (p.getString("loginID", null) == null) {
            return null;
        }
        UserInfo user = new UserInfo();
        user.setLoginID(p.getString("loginID", null));
        user.setLoginIDType(p.getString("loginIDType", null));
        user.setName(p.getString("name", null));
        user.setEmail(p.getString("email", null));
        user.setPhone(p.getString("phone", null));
        user.setQq(p.getString("qq", null));
        return user;
    }
}
