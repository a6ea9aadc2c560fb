package com.lenovo.RPSFeedback.sdk.callbacklistener;

/**
 * Outcome of one vote, called on the SDK's worker thread.
 */
public interface OnVoteListener {
    void onSuccess(String messageId);

    void onFail(String messageId, int errorCode);
}
