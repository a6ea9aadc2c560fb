/*
 * Keeps the in-memory server configuration (message switch, HTTP timeout and update interval) and
 * mirrors it in SharedPreferences. initialize must run first: it stores the Context, registers the
 * three items and loads saved values from "FeedbackCommon" and the last update time from
 * "FeedbackConfigUpdate". Fresh server data arrives through updatePreference, which saves each key
 * and routes it through tryAdd to the matching item. checkUpdateTimestamp, saveUpdateTimestamp and
 * the isUpdating flag decide when another fetch is due.
 */
package com.lenovo.RPSFeedback.sdk.config.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.RPSFeedback.sdk.util.TLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器配置信息
 * 
 */
public class ServerConfigManager {

    private static final String TAG = "ServerConfigManager";

    private Context context;
    private boolean isUpdating;
    /**
     * Items that tryAdd and reset walk in order; the list stays empty until initialize fills it.
     */
    private ArrayList<ConfigItem> list;
    private MsgTaskConfig msgTaskConfig = new MsgTaskConfig();
    private HttpTimeoutConfig httpTimeoutConfig = new HttpTimeoutConfig();
    private UpdateIntervalConfig updateIntervalConfig = new UpdateIntervalConfig();
    /**
     * Wall-clock time of the last saved update in milliseconds. It is 0 until loaded or saved,
     * which makes the first check report an update as due.
     */
    private long timestampMills;

    public ServerConfigManager() {

        list = new ArrayList<ConfigItem>();

    }

    /**
     * 检查更新时间
     * <p>
     * true:更新;false:不更新
     */
    public boolean checkUpdateTimestamp() {
        // Counts elapsed whole minutes. With the default 360, 400 elapsed minutes returns true and
        // 100 returns false. A negative interval, from a stored time later than now, also forces
        // an update, and an update already in progress always blocks one.
        long interval = (System.currentTimeMillis() - timestampMills) / 1000 / 60;
        return !isUpdating
                && (0l > interval || interval >= getUpdateInterval());
    }

    /**
     * 清除数据
     */
    public void clearExistPreference() {
        SharedPreferences pref = context.getSharedPreferences(
                "FeedbackCommon", Context.MODE_PRIVATE);
        // Clears only the config file, not the saved timestamp, then returns every item to its
        // defaults.
        pref.edit().clear().commit();
        reset();
    }
    
    /**
     * 获取获取配置信息，超时时间
     */
    public int getHttpTimeoutMillis() {

        return httpTimeoutConfig.getTimeoutMillis();

    }

    /**
     * 获取更新间隔时间
     */
    public int getUpdateInterval() {
        return updateIntervalConfig.getInterval();
    }

    /**
     * 初始化
     */
    public void initialize(Context context) {

        this.context = context;
        list.add(msgTaskConfig);
        list.add(httpTimeoutConfig);
        list.add(updateIntervalConfig);
        // Defaults are set before loading, so keys absent from preferences keep their default
        // values.
        reset();
        loadServerConfigFromPreferences();

    }

    /**
     * 是否启用消息
     */
    public boolean isEnableMsg() {

        return msgTaskConfig.isEnabled();
    }

    /**
     * 
     * @return isUpdating true:表示“更新中”
     */
    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * 获取已保存的配置信息
     */
    private void loadServerConfigFromPreferences() {

        try {

            TLog.v(TAG, "Loading Configuration From Preferences...");
            SharedPreferences pref = context.getSharedPreferences(
                    "FeedbackCommon", Context.MODE_PRIVATE);
            Map<String, ?> map = pref.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {

                // Keys that match no item are ignored by tryAdd.
                tryAdd(entry.getKey(), entry.getValue().toString());
            }

            timestampMills = context.getSharedPreferences(
                    "FeedbackConfigUpdate", Context.MODE_PRIVATE).getLong(
                    "LastUpdateTimestamp", 0l);

        } catch (Exception e) {

            // A failure stops the rest of the load: items already applied keep their values, the
            // others stay at defaults, and the timestamp is not read.
            TLog.e(TAG, "load config from preferences error. " + e.getMessage());

        }

    }

    /**
     * 重置默认类型
     */
    public void reset() {
        TLog.v(TAG, "ServerConfigStorage is Reset");
        for (ConfigItem config : list) {
            config.reset();
        }

    }

    /**
     * 记录更新时间
     */
    public void saveUpdateTimestamp() {

        timestampMills = System.currentTimeMillis();

        SharedPreferences pref = context.getSharedPreferences(
                "FeedbackConfigUpdate", Context.MODE_PRIVATE);

        boolean editSucc = pref.edit()
                .putLong("LastUpdateTimestamp", timestampMills)
                .commit();
        // commit is synchronous and reports whether the write reached storage; the in-memory
        // timestamp is already updated either way.
        if (editSucc) {
            if(TLog.isTestMode()){
                TLog.d(TAG, "Configuration Timestamp Has Saved: " + new Date(System.currentTimeMillis()).toString());
            }
        } else {
            TLog.w(TAG, "Configuration Timestamp Save Failed.");
        }

    }

    /**
     * 
     * @param isUpdating true,更新中
     */
    public void setUpdating(boolean isUpdating) {

        this.isUpdating = isUpdating;
    }

    /**
     * 加载至内存
     * <p>
     * 配置信息以“，”的格式分割
     * 
     * @param key 配置类型
     * @param values ，“可分割的配置信息
     */

    public void tryAdd(String key, String values) {
        // Each comma-separated piece is applied in turn, so for a single-valued item the last
        // piece wins: "30,45" for HttpTimeout ends at 45 seconds.
        String[] valueArray = values.split(",");
        for (ConfigItem config : list) {
            if (config.matchesCategory(key)) {
                for (String value : valueArray) {
                    config.applyValue(key, value);
                }
                // Only the first matching item receives the values.
                break;
            }
        }
    }

    /**
     * 将更新的配置信息保存至本地
     * 
     * @param jsonResult 配置信息的Array
     */
    public void updatePreference(JSONArray jsonResult) {

        SharedPreferences pref = context.getSharedPreferences(
                "FeedbackCommon", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        int length = jsonResult.length();

        for (int i = 0; i < length; i++) {
            try {
                // Each element is expected to be a one-key object such as
                // {"UpdateInterval":"120"}. With several keys the loop keeps the last one
                // iterated. An empty object leaves key as "", so getString throws and the element
                // is skipped.
                JSONObject obj = jsonResult.getJSONObject(i);
                String key = "";
                Iterator<?> iter = obj.keys();
                while (iter.hasNext()) {
                    key = iter.next().toString();
                }

                String value = obj.getString(key);
                // The value is queued for storage and applied in memory together, but nothing is
                // persisted until the commit after the loop.
                editor.putString(key, value);

                tryAdd(key, value);
            } catch (JSONException e) {
                TLog.w(TAG, e.getMessage());
            }
        }
        // A single commit saves the whole batch; elements that failed to parse are left out while
        // the others are still written.
        editor.commit();

    }

}
