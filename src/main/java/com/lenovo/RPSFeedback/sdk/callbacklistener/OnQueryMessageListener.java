package com.lenovo.RPSFeedback.sdk.callbacklistener;

import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;

/**
 * Outcome of one query, called on the SDK's worker thread.
 */
public interface OnQueryMessageListener {
    void onSuccess(QueryMessageResult result);

    void onFail(int errorCode);
}
