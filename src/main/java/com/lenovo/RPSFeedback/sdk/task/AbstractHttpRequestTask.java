package com.lenovo.RPSFeedback.sdk.task;

/**
 * Base of the SDK's HTTP tasks: TaskManager runs each one on its worker thread.
 */
public abstract class AbstractHttpRequestTask implements Runnable {

    @Override
    public void run() {
        processHttpRequest();
    }

    protected abstract void processHttpRequest();
}
