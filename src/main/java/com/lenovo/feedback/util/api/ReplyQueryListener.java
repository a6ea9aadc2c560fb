/*
 * Receives one page of reply query results on the main thread, or the SDK error code.
 */
package com.lenovo.feedback.util.api;

import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;

public interface ReplyQueryListener {
    void onFail(int error);

    void onSuccess(QueryMessageResult result);
}
