package com.lenovo.feedback.http;

/**
 * Thrown by HttpRequester once its request has been aborted.
 */
public class RequestAbortedException extends Exception {
    public RequestAbortedException() {
        super();
    }
}
