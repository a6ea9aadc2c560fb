package com.lenovo.RPSFeedback.sdk.model.server;

/**
 * Status part of a server answer: {"success":true|false,"errorCode":n}.
 */
public class HttpRPSResponseUpload {
    private boolean success;
    private int errorCode;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
