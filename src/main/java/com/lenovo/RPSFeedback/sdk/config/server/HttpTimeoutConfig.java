/*
 * Holds the HTTP timeout for the "HttpTimeout" server-config category. The value is kept in
 * seconds, 20 by default and after reset, and handed out in milliseconds.
 */
package com.lenovo.RPSFeedback.sdk.config.server;

import com.lenovo.RPSFeedback.sdk.util.TLog;

/**
 * 获取配置信息，超时时间
 * 
 */
class HttpTimeoutConfig implements ConfigItem {

    private static String tag = "HttpTimeoutConfig";

    private int timeoutSeconds; // timeout as seconds, default 20 second

    public HttpTimeoutConfig() {
        timeoutSeconds = 20;
    }
    
    /**
     * 
     * @return 超时时间
     */
    public int getTimeoutMillis() {
        // Converts seconds to milliseconds: the default 20 gives 20000.
        return timeoutSeconds * 1000;
    }

    /**
     * 配置信息类型判断
     */
    @Override
    public boolean matchesCategory(String category) {
        return "HttpTimeout".equals(category);
    }

    /**
     * 重置配置信息
     */
    @Override
    public void reset() {
        timeoutSeconds = 20;
    }

    /**
     * 配置信息内容
     */
    @Override
    public void applyValue(String category, String value) {
        try {
            // A non-numeric value throws before the assignment, so the timeout keeps its previous
            // value and the error is only logged.
            timeoutSeconds = Integer.parseInt(value);
            TLog.d(tag, category + ":" + timeoutSeconds);
        } catch (NumberFormatException e) {
            TLog.e(tag, "Wrong Value: " + value, e);
        }
    }
}
