package com.lenovo.RPSFeedback.sdk.model.server;

import com.lenovo.RPSFeedback.sdk.config.local.LocalConfigManager;

import java.util.Random;

/**
 * Feedback Server使用的信息
 * 
 */
public class Header {

    public enum LogType {
        MSG;
    }

    public enum Mode {
        /**
         * 为Feedback Server使用的信息
         */
        NEW, ATTACH, REPLY, QUERY;
    }

    private LogType logType = LogType.MSG;
    /**
     * CommitMessageTask reads this many UploadParam entries. It creates exactly one, so count must
     * stay at 1 there.
     */
    private int count = 1;
    private String sdkVer;
    private Mode mode = Mode.NEW;
    private int random;

    public Header(LocalConfigManager localCfgMgr) {
        // A fresh value for each Header, sent in the "Header" part of the upload.
        random = Math.abs(new Random().nextInt());

        // The SDK version is captured once, at construction.
        sdkVer = localCfgMgr.getSdkVersion();

    }

    /**
     * @return the count，默认为1
     */
    public int getCount() {
        return count;
    }

    /**
     * @return the logType，默认为MSG
     */
    public LogType getLogType() {
        return logType;
    }

    /**
     * @return the mode，默认为NEW
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * @return the random
     */
    public int getRandom() {
        return random;
    }

    /**
     * @return the sdkVer
     */
    public String getSdkVer() {
        return sdkVer;
    }

    /**
     * @param count the count to set
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @param logType the logType to set
     */
    public void setLogType(LogType logType) {
        this.logType = logType;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

}
