/*
 * Holds the on/off switch for the "MsgEnable" server-config category, which is true by default and
 * after reset.
 */
package com.lenovo.RPSFeedback.sdk.config.server;

import com.lenovo.RPSFeedback.sdk.util.TLog;

/**
 * 是否启用消息
 * 
 */
class MsgTaskConfig implements ConfigItem {

    private boolean enabled;

    public MsgTaskConfig() {

        enabled = true;
    }

    /**
     * 配置信息类型判断
     */
    @Override
    public boolean matchesCategory(String category) {
        // Here category is the receiver of equals, so a null category throws NullPointerException.
        return category.equals("MsgEnable");
    }

    /**
     * 
     * @return MsgEnable
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 重置配置信息
     */
    @Override
    public void reset() {
        enabled = true;
    }

    /**
     * 配置信息内容
     */

    @Override
    public void applyValue(String category, String value) {
        try {
            if (category.equals("MsgEnable")) {
                // Boolean.parseBoolean returns true only for "true" in any case. Any other text,
                // null included, yields false rather than throwing, so a malformed value turns
                // messages off.
                enabled = Boolean.parseBoolean(value);
                TLog.d("MsgTasskConfig", category + " : " + enabled);
            }
        } catch (Exception e) {
            TLog.e("MsgTasskConfig", "Wrong Value: " + value, e);
        }
    }

}
