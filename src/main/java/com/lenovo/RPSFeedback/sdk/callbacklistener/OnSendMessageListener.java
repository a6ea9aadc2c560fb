package com.lenovo.RPSFeedback.sdk.callbacklistener;

/**
 * Outcome of one upload, called on the SDK's worker thread with the id that sendMessage returned.
 */
public interface OnSendMessageListener {
    void onSuccess(String messageId);

    void onFail(String messageId, int errorCode);
}
