/*
 * Holds the number of minutes between server-config refreshes for the "UpdateInterval" category,
 * 360 by default and after reset. ServerConfigManager.checkUpdateTimestamp compares elapsed
 * minutes against this value.
 */
package com.lenovo.RPSFeedback.sdk.config.server;

import com.lenovo.RPSFeedback.sdk.util.TLog;

/**
 * 
 * 更新间隔时间
 *
 */
class UpdateIntervalConfig implements ConfigItem {

    private static String tag = "UpdateIntervalConfig";

    private int intervalMinutes; // interval as minutes, 默认360分钟

    public UpdateIntervalConfig() {
        intervalMinutes = 360;
    }

    /**
     * 更新间隔时间
     * @return 更新间隔时间
     */
    public int getInterval() {
        // Value is in minutes, not milliseconds.
        return intervalMinutes;
    }

    /**
     * 配置信息类型判断
     */
    @Override
    public boolean matchesCategory(String category) {
        return "UpdateInterval".equals(category);
    }

    /**
     * 重置配置信息
     */
    @Override
    public void reset() {
        intervalMinutes = 360;
    }

    /**
     * 配置信息内容
     */
    @Override
    public void applyValue(String category, String value) {
        try {
            // A non-numeric value throws before the assignment and leaves the previous interval,
            // so "abc" keeps 360. A value of "0" makes every check due unless an update is
            // running.
            intervalMinutes = Integer.parseInt(value);
            TLog.d(tag, category + ":" + intervalMinutes);
        } catch (NumberFormatException e) {
            TLog.e(tag, "Wrong Value: " + value, e);
        }
    }
}
