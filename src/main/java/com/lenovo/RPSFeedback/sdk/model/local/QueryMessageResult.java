package com.lenovo.RPSFeedback.sdk.model.local;

/**
 * One page of messages and how many are left after it.
 */
public class QueryMessageResult {
    private Message[] messages;
    private int leftCount;

    public Message[] getMessages() {
        return messages;
    }

    public int getLeftCount() {
        return leftCount;
    }
}
