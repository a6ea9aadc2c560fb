package com.lenovo.feedback.http;

/**
 * Callback of HttpTaskRunner: resultCode 0 ok, -1 error or empty body, -2 timeout, -3 aborted.
 */
public interface ResultListener {
    void onResult(Integer resultCode, String url, String response);
}
