/*
 * Topic send outcome from TopicApi; onFail gets a null id when nothing was sent.
 */
package com.lenovo.feedback.util.api;

public interface TopicListener {
    void onSuccess(String id);

    void onFail(String id, int error);
}
