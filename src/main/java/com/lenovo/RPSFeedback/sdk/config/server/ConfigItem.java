package com.lenovo.RPSFeedback.sdk.config.server;

/**
 * 配置信息基类
 * 
 */
interface ConfigItem {

    /**
     * 配置信息类型判断
     */
    public abstract boolean matchesCategory(String category);

    /**
     * 重置配置信息
     */
    public abstract void reset();

    /**
     * 配置信息内容
     */
    public abstract void applyValue(String category, String value);
}
