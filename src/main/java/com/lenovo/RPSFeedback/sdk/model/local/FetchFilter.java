package com.lenovo.RPSFeedback.sdk.model.local;

/**
 * 设置返回消息记录筛选
 * 
 */
public class FetchFilter {

    /**
     * 匹配方法的参数、环境变量
     */
    public enum MatchEnvironment {

        DEVICE_MODEL, MANUFACTURER, VER_CODE, VER_NAME, BUILD_VERSION, BASEBAND_VERSION, CHANNEL;

    }

    /**
     *近期反馈的索引，匹配标题，内容，标签
     */
    public enum MatchField {

        TITLE, BODY, LABEL;

    }

    private String fromMessageID;
    /**
     * Kept within 1..100 by setLimit.
     */
    private int limit = 100;
    /**
     * Stored as passed in, not copied.
     */
    private MatchEnvironment[] matchEnvironment;
    private MatchField matchField;

    private String matchValue;

    /**
     * 0 means not set. The setters never store a value below 1.
     */
    private long timeLimitFar;

    private long timeLimitNear;

    /**
     * 
     * @return the fromMessageID
     */
    public String getFromMessageID() {
        return fromMessageID;
    }

    /**
     * <p>
     * 返回近期消息的数量，最多100
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @return the matchEnvironment
     */
    public MatchEnvironment[] getMatchEnvironment() {
        return matchEnvironment;
    }

    /**
     * 
     * @return the matchField
     */
    public MatchField getMatchField() {
        return matchField;
    }

    /**
     * 
     * @return the matchValue
     */
    public String getMatchValue() {
        return matchValue;
    }

    /**
     * 
     * @return the timeLimitFar
     */
    public long getTimeLimitFar() {
        return timeLimitFar;
    }

    /**
     * 
     * @return the timeLimitNear
     */
    public long getTimeLimitNear() {
        return timeLimitNear;
    }

    /**
     * 
     * @param fromMessageID the fromMessageID to set
     */
    public void setFromMessageID(String fromMessageID) {
        this.fromMessageID = fromMessageID;
    }

    /**
     * 
     * 
     * @param limit 返回近期消息的数量，最多100
     */
    public boolean setLimit(int limit) {
        // Values outside 1..100 leave the current limit unchanged. The method returns true either
        // way.
        if (limit <= 100 && limit >= 1) {
            this.limit = limit;
        }
        return true;
    }

    /**
     * 
     * @param matchEnvironment the matchEnvironment to set
     */
    public void setMatchEnvironment(MatchEnvironment[] matchEnvironment) {
        this.matchEnvironment = matchEnvironment;
    }

    /**
     * 
     * @param matchField the matchField to set
     */
    public void setMatchField(MatchField matchField) {
        this.matchField = matchField;
    }

    /**
     * 
     * @param matchValue the matchValue to set
     */
    public void setMatchValue(String matchValue) {
        this.matchValue = matchValue;
    }

    /**
     * 
     * @param timeLimitFar 设置时间晚的限定
     */
    public boolean setTimeLimitFar(long timeLimitFar) {
        // Values below 1 are rejected with false and the previous value is kept.
        if (timeLimitFar < 1) {
            return false;
        }
        this.timeLimitFar = timeLimitFar;
        return true;
    }

    /**
     * 设置时间早的限定
     * 
     * @param timeLimitNear
     */
    public boolean setTimeLimitNear(long timeLimitNear) {
        // Same rule as the far limit: values below 1 are rejected and the old value is kept.
        if (timeLimitNear < 1) {
            return false;
        }
        this.timeLimitNear = timeLimitNear;
        return true;
    }

}
